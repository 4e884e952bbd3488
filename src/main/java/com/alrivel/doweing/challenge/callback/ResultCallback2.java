package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Group2;
import java.util.ArrayList;

/**
 * Receives the groups of a user (or found by a search): a null error and the list, or an error and
 * null.
 */
public interface ResultCallback2<T> {
    void onResult(ApiError error, T user, ArrayList<Group2> groups);
}
