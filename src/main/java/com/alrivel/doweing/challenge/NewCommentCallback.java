/*
 * Receives the server's answer to creating a comment. On success a NewCommentTask on a RealmThread
 * stores the returned comment under this challenge and reports through NewCommentLogTask. A
 * failure reaches the listener at once with a null comment.
 */
package com.alrivel.doweing.challenge;

import app.social.sdk.core.Comments;
import app.api.model.Comment;
import app.api.model.ApiError;
import com.alrivel.doweing.challenge.callback.NewCommentListener;

class NewCommentCallback implements Comments.CreateListener {

    final Challenge challenge;
    /**
     * This id is taken from the challenge when the request is made; within these files it is read
     * only for the log line.
     */
    final long challengeId;
    final NewCommentListener listener;

    NewCommentCallback(Challenge challenge, long challengeId, NewCommentListener listener) {
        this.challenge = challenge;
        this.challengeId = challengeId;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success, Comment comment, ApiError error) {
        if (success) {
            new RealmThread(new NewCommentTask(this, comment)).start();
        } else {
            listener.onResult(com.alrivel.doweing.api.ApiError.of(error), challenge, null);
        }
    }
}
