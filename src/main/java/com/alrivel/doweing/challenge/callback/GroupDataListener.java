package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.MissionProxy;
import java.util.ArrayList;

/**
 * Receives the missions of a user: a null error and the list, or an error and null.
 */
public interface GroupDataListener<T> {
    void onResult(ApiError error, T user, ArrayList<MissionProxy> list);
}
