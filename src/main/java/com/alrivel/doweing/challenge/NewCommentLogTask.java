/*
 * Main-thread step after NewCommentTask. It logs the challenge id and the stored comment, then
 * reports success to the listener with the challenge and that item.
 */
package com.alrivel.doweing.challenge;

import com.alrivel.doweing.util.ThreadChecker;

class NewCommentLogTask implements Runnable {

    final NewCommentTask task;
    final ThreadChecker.Logger logger;
    /**
     * This is the item NewCommentTask found or created. It is null if CommentItem.create returned
     * null, and it is still passed to the listener.
     */
    final CommentItem item;

    NewCommentLogTask(NewCommentTask task, ThreadChecker.Logger logger, CommentItem item) {
        this.task = task;
        this.logger = logger;
        this.item = item;
    }

    @Override
    public void run() {
        logger.log(ChallengeService.TAG, "newChallengeComment: challengeId: " +
                task.callback.challengeId + ", comment: " + String.valueOf(item));
        task.callback.listener.onResult(null, task.callback.challenge, item);
    }
}
