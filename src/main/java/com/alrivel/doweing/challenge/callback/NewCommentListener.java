package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.CommentItem;

/**
 * Receives a comment added to a challenge: a null error, the challenge and the comment, or an
 * error.
 */
public interface NewCommentListener<C> {
    void onResult(ApiError error, C challenge, CommentItem comment);
}
