package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives an updated pin: a null error and the pin, or an error.
 */
public interface PinEditCallback<T> {
    void onResult(ApiError error, T pin);
}
