package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.AchievementCache;
import java.util.ArrayList;

/**
 * Receives the achievements of a user: a null error and the list, or an error and null.
 */
public interface AchievementListCallback<T> {
    void onResult(ApiError error, T user, ArrayList<AchievementCache> list);
}
