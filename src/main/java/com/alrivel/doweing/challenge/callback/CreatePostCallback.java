package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.GroupPost;

/**
 * Receives a post made in a group: a null error, the group and the post, or an error.
 */
public interface CreatePostCallback<G> {
    void onResult(ApiError error, G group, GroupPost post);
}
