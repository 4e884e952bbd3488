/*
 * Runs on the main thread after DeleteCommentTask. It logs the comment and reports success to the
 * listener with the challenge and the comment, even when the local delete returned false.
 */
package com.alrivel.doweing.challenge;

import com.alrivel.doweing.util.ThreadChecker;

class DeleteCommentLogTask implements Runnable {

    final DeleteCommentTask task;
    final ThreadChecker.Logger logger;

    DeleteCommentLogTask(DeleteCommentTask task, ThreadChecker.Logger logger) {
        this.task = task;
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.log(ChallengeService.TAG, "deleteComment: comment: " + String.valueOf(task.callback.comment));
        task.callback.listener.onResult(null, task.callback.challenge, task.callback.comment);
    }
}
