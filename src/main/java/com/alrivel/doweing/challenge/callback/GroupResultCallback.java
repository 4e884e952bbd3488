package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a group read from the server: a null error and the group, or an error and null.
 */
public interface GroupResultCallback<G> {
    void onResult(ApiError error, G group);
}
