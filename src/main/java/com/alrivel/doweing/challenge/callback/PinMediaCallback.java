package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a pin and the video taken off it: a null error, the pin and the video, or an error.
 */
public interface PinMediaCallback<P, M> {
    void onResult(ApiError error, P pin, M media);
}
