package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.AudioCache;

/**
 * Receives either a post read from the server, or a pin and the audio added to it; an
 * implementation overrides the one it is passed for.
 */
public interface ItemCallback<T> {
    default void onResult(ApiError error, T item) {
    }

    default void onResult(ApiError error, T pin, AudioCache audio) {
    }
}
