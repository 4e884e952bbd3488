package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a post and the comment taken off it: a null error and both, or an error.
 */
public interface GroupObserver<A, B> {
    void onResult(ApiError error, A post, B comment);
}
