package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a member removed from a group: a null error, the group and the member, or an error.
 */
public interface KickCallback<G, M> {
    void onComplete(ApiError error, G group, M member);
}
