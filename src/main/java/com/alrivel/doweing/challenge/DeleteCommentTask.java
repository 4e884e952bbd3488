/*
 * Deletes the local comment record on a background thread, then posts DeleteCommentLogTask to the
 * main thread.
 */
package com.alrivel.doweing.challenge;

import com.alrivel.doweing.util.ThreadChecker;

class DeleteCommentTask extends BackgroundTask {

    final DeleteCommentCallback callback;

    DeleteCommentTask(DeleteCommentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        final ThreadChecker.Logger logger = ThreadChecker.getLogger();
        boolean ok = callback.comment.delete();
        // notifyChanged and the challenge save happen only when delete returns true, but the
        // listener is notified either way.
        if (ok) {
            notifyChanged();
            callback.challenge.save();
        }
        postToMainThread(new DeleteCommentLogTask(this, logger));
    }
}
