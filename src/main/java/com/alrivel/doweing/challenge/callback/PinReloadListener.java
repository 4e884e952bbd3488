package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Pin;
import java.util.ArrayList;

/**
 * Receives the pins of a group: a null error and the list, or an error and null.
 */
public interface PinReloadListener<G> {
    void onResult(ApiError error, G group, ArrayList<Pin> list);
}
