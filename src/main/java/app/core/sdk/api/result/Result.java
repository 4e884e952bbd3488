package app.core.sdk.api.result;

import app.api.model.ApiError;

/**
 * The outcome of a call that hands back no data: error is null on success.
 */
public class Result {

    public final boolean success;
    public final ApiError error;

    public Result(boolean success, ApiError error) {
        this.success = success;
        this.error = error;
    }

    @Override
    public String toString() {
        return "[success: " + success + ", error: " + error + "]";
    }
}
