package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Route;
import java.util.ArrayList;

/**
 * Receives the routes of a group: a null error and the list, or an error and null.
 */
public interface DrawingList<G> {
    void onResult(ApiError error, G group, ArrayList<Route> list);
}
