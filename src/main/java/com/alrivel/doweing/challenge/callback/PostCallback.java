package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a post read from the server: a null error and the post, or an error and null.
 */
public interface PostCallback<T> {
    void onResult(ApiError error, T post);
}
