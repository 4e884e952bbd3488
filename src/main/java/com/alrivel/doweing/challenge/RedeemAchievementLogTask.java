/*
 * Main-thread step after RedeemAchievementTask. It logs the achievement and reports success to the
 * listener with the challenge and achievement, even when the response had no redeemed_time.
 */
package com.alrivel.doweing.challenge;

import com.alrivel.doweing.util.ThreadChecker;

class RedeemAchievementLogTask implements Runnable {

    final RedeemAchievementTask task;
    final ThreadChecker.Logger logger;

    RedeemAchievementLogTask(RedeemAchievementTask task, ThreadChecker.Logger logger) {
        this.task = task;
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.log(ChallengeService.TAG, "redeemChallengeAchievement: achievement: " +
                String.valueOf(task.callback.achievement));
        task.callback.listener.onResult(null, task.callback.challenge, task.callback.achievement);
    }
}
