/*
 * Stores a newly created server comment locally on a background thread, then posts
 * NewCommentLogTask with the resulting item.
 */
package com.alrivel.doweing.challenge;

import app.api.model.Comment;
import com.alrivel.doweing.util.ThreadChecker;

class NewCommentTask extends BackgroundTask {

    final NewCommentCallback callback;
    final Comment comment;

    NewCommentTask(NewCommentCallback callback, Comment comment) {
        this.callback = callback;
        this.comment = comment;
    }

    @Override
    public void run() {
        final ThreadChecker.Logger logger = ThreadChecker.getLogger();
        CommentItem item = CommentItem.findById(comment.id);
        boolean ok;
        // A record with the same id is updated in place, so a repeated result does not add a
        // second item. Otherwise a new item is created and linked to the challenge.
        if (item != null) {
            ok = item.updateFrom(comment, null, callback.challenge);
        } else {
            item = CommentItem.create(comment, null, callback.challenge);
            ok = (item != null);
        }
        // ok holds either the updateFrom result or whether create returned an item. Changes are
        // announced and the challenge saved only when it is true.
        if (ok) {
            notifyChanged();
            callback.challenge.save();
        }
        postToMainThread(new NewCommentLogTask(this, logger, item));
    }
}
