package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a group the user joined: a null error, the user and the group, or an error.
 */
public interface ChannelSubscribeCallback<U, G> {
    void onResult(ApiError error, U user, G group);
}
