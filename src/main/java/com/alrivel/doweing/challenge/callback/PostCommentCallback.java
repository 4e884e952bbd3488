package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.CommentItem;

/**
 * Receives a comment added to a post: a null error, the post and the comment, or an error.
 */
public interface PostCommentCallback<T> {
    void onResult(ApiError error, T post, CommentItem comment);
}
