/*
 * Main-thread step after PullChallengeTask. It logs the challenge and passes to the listener, with
 * a null error, the same instance given to updateChallenge, now updated.
 */
package com.alrivel.doweing.challenge;

import com.alrivel.doweing.util.ThreadChecker;

class PullChallengeLogTask implements Runnable {

    final PullChallengeTask task;
    final ThreadChecker.Logger logger;

    PullChallengeLogTask(PullChallengeTask task, ThreadChecker.Logger logger) {
        this.task = task;
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.log(ChallengeService.TAG, "pullChallenge: challenge: " + String.valueOf(task.callback.challenge));
        task.callback.listener.onResult(null, task.callback.challenge);
    }
}
