package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a pin and the picture taken off it: a null error, the pin and the picture, or an error.
 */
public interface PinCreateCallback<P, M> {
    void onResult(ApiError error, P pin, M media);
}
