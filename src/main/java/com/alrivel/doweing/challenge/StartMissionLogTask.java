/*
 * Main-thread step after StartMissionTask. It logs the mission and reports success to the listener
 * with the challenge and mission, even when nothing local changed.
 */
package com.alrivel.doweing.challenge;

import com.alrivel.doweing.util.ThreadChecker;

class StartMissionLogTask implements Runnable {

    final StartMissionTask task;
    final ThreadChecker.Logger logger;

    StartMissionLogTask(StartMissionTask task, ThreadChecker.Logger logger) {
        this.task = task;
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.log(ChallengeService.TAG, "startChallengeMission: mission: " + String.valueOf(task.callback.mission));
        task.callback.listener.onResult(null, task.callback.challenge, task.callback.mission);
    }
}
