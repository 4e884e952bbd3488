package com.alrivel.doweing.model.callback;

import com.alrivel.doweing.challenge.callback.PostCommentCallback;

/**
 * Another name for PostCommentCallback: a comment added to a post.
 */
public interface CommentCallback2<T> extends PostCommentCallback<T> {
}
