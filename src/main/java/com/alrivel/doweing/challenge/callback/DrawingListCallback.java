package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.model.callback.CommentCallback;

/**
 * Another name for CommentCallback used for lists: the drawings of a group.
 */
public interface DrawingListCallback<G> extends CommentCallback<G> {
}
