/*
 * Receives the server's answer to a comment deletion. On success it hands itself to a
 * DeleteCommentTask on a RealmThread, which deletes the local comment and later reports back
 * through DeleteCommentLogTask. A failure goes straight to the listener.
 */
package com.alrivel.doweing.challenge;

import app.social.sdk.core.Comments;
import app.api.model.ApiError;
import app.api.model.JsonTimeConverter;
import com.alrivel.doweing.challenge.callback.DeleteCommentListener;

class DeleteCommentCallback implements Comments.DeleteListener {

    final CommentItem comment;
    final Challenge challenge;
    final DeleteCommentListener listener;

    DeleteCommentCallback(CommentItem comment, Challenge challenge, DeleteCommentListener listener) {
        this.comment = comment;
        this.challenge = challenge;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success, JsonTimeConverter result, ApiError error) {
        // Only the success flag picks the path; the result object is not read.
        if (success) {
            new RealmThread(new DeleteCommentTask(this)).start();
        } else {
            // The listener gets the wrapped error, the challenge and a null comment, and no local
            // record is touched.
            listener.onResult(com.alrivel.doweing.api.ApiError.of(error), challenge, null);
        }
    }
}
