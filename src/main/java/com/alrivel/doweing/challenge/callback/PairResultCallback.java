package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives an operation on a pair of objects (e.g. a pin and one of its comments): a null error
 * and both, or an error.
 */
public interface PairResultCallback<A, B> {
    void onResult(ApiError error, A first, B second);
}
