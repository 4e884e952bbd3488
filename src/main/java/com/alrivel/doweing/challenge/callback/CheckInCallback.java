package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.CommentItem;

/**
 * Receives a check-in (a comment) made at a pin: a null error, the pin and the comment, or an
 * error and nulls.
 */
public interface CheckInCallback<T> {
    void onResult(ApiError error, T pin, CommentItem comment);
}
