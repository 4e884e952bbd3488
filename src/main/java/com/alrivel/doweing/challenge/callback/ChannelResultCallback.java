package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a user read again from the server: a null error and the user, or an error.
 */
public interface ChannelResultCallback<T> {
    void onResult(ApiError error, T user);
}
