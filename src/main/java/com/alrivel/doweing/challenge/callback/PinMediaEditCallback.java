package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Certificate;

/**
 * Receives a pin and the picture added to it: a null error, the pin and the picture, or an error.
 */
public interface PinMediaEditCallback<P> {
    void onResult(ApiError error, P pin, Certificate certificate);
}
