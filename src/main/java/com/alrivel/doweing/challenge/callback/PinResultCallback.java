package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a pin read from the server: a null error and the pin, or an error and null.
 */
public interface PinResultCallback<T> {
    void onResult(ApiError error, T pin);
}
