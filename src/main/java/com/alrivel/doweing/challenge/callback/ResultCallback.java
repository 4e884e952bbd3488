package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Drawing;

/**
 * Receives either a drawing made in a group (the group and the drawing) or a post read again from
 * the server; an implementation overrides the one it is passed for.
 */
public interface ResultCallback<T> {
    default void onResult(ApiError error, T target, Drawing drawing) {
    }

    default void onResult(ApiError error, T result) {
    }
}
