package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Pin;

/**
 * Receives a pin made in a group (created or shared there): a null error, the group and the pin,
 * or an error.
 */
public interface PointShareCallback<G> {
    void onResult(ApiError error, G group, Pin pin);
}
