package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import java.util.ArrayList;

/**
 * Receives the members of a group: a null error and the list, or an error and null.
 */
public interface CurrentGroup<G, M> {
    void onResult(ApiError error, G group, ArrayList<M> list);
}
