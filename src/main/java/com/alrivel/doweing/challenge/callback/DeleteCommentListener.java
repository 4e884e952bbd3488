package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a comment deleted from a challenge: a null error, the challenge and the comment, or an
 * error.
 */
public interface DeleteCommentListener<C, M> {
    void onResult(ApiError error, C challenge, M comment);
}
