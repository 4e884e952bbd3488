package com.alrivel.doweing.api;

/**
 * The error the app's screens receive: the server's (or the client's) code and message, taken from
 * the SDK's error, or a bare code for an error found on the phone (e.g. -2010: not in the local
 * store). A null error means success wherever one is passed to a callback.
 */
public class ApiError {

    public final int code;
    public final String message;

    private ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * A null SDK error gives null.
     */
    public static ApiError of(app.api.model.ApiError error) {
        if (error == null) return null;
        return new ApiError(error.code, error.message);
    }

    public static ApiError of(int code) {
        return new ApiError(code, null);
    }

    @Override
    public String toString() {
        return "[code: " + code + ", message: " + message + "]";
    }
}
