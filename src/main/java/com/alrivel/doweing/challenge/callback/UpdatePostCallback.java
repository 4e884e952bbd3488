package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives an updated post: a null error and the post, or an error.
 */
public interface UpdatePostCallback<T> {
    void onResult(ApiError error, T post);
}
