package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.GroupMember;

/**
 * Receives a pin and the video added to it: a null error, the pin and the video, or an error.
 */
public interface PinVideoCallback<P> {
    void onResult(ApiError error, P pin, GroupMember video);
}
