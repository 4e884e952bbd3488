package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.GroupMedia;
import java.util.ArrayList;

/**
 * Receives media made from local files: a null error and one media per file, in order, or an error
 * and null. Implementations override onResult or onComplete.
 */
public interface GroupCallback {
    default void onResult(ApiError error, ArrayList<GroupMedia> list) {
        onComplete(error, list);
    }

    default void onComplete(ApiError error, ArrayList<GroupMedia> list) {
    }
}
