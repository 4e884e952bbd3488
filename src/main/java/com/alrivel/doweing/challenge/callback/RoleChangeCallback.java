package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a member whose role in a group was set: a null error, the group and the member, or an
 * error.
 */
public interface RoleChangeCallback<G, M> {
    void onComplete(ApiError error, G group, M member);
}
