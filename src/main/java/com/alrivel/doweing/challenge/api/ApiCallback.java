package com.alrivel.doweing.challenge.api;

import com.alrivel.doweing.challenge.callback.CheckInCallback;

/**
 * Another name for CheckInCallback.
 */
public interface ApiCallback<T> extends CheckInCallback<T> {
}
