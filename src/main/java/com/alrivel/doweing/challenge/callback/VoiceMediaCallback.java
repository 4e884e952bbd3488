package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.AudioCache;
import com.alrivel.doweing.challenge.Pin;

/**
 * Receives a pin and the audio taken off it: a null error, the pin and the audio, or an error.
 */
public interface VoiceMediaCallback {
    void onResult(ApiError error, Pin pin, AudioCache audio);
}
