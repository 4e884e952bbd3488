package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a drawing read from the server: a null error and the drawing, or an error and null.
 */
public interface DrawingResultCallback<T> {
    void onResult(ApiError error, T drawing);
}
