package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Chat;

/**
 * Receives a chat sent to a group (the group and the chat); used without a type argument it is a
 * GroupCallback (media made from local files).
 */
public interface MediaCallback<G> extends GroupCallback {
    default void onResult(ApiError error, G group, Chat chat) {
    }
}
