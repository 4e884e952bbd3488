package com.alrivel.doweing.model.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.callback.PinCommentCallback;
import java.util.ArrayList;

/**
 * Receives either the drawings of a group (list) or a comment added to a pin; an implementation
 * overrides the one it is passed for.
 */
public interface CommentCallback<T> extends PinCommentCallback<T> {
    default void onResult(ApiError error, T target, ArrayList<Drawing> list) {
    }

    @Override
    default void onResult(ApiError error, T target, CommentItem comment) {
    }
}
