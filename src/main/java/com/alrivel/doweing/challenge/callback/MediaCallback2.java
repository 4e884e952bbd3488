package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.GroupPost;
import java.util.ArrayList;

/**
 * Receives the posts of a group: a null error and the list, or an error and null.
 */
public interface MediaCallback2<G> {
    void onResult(ApiError error, G group, ArrayList<GroupPost> list);
}
