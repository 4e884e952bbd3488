package app.sdk.core.api.data;

import app.api.model.ApiError;

/**
 * The outcome of one API call: on success data is set and error is null, on failure error is set
 * and data is null.
 */
public class ApiResult<T> {

    public final boolean success;
    public final T data;
    public final ApiError error;

    public ApiResult(boolean success, T data, ApiError error) {
        this.success = success;
        this.data = data;
        this.error = error;
    }

    @Override
    public String toString() {
        return "[success: " + success + ", data: " + data + ", error: " + error + "]";
    }
}
