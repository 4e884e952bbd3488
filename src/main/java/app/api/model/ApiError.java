/*
 * Turns an error response body into a code, a message and a JSONObject. parse accepts two body
 * shapes: {"error":{"code":..,"message":..}}, and a string "error" with "error_description". It
 * returns null when the body has no "error" key. Bodies that are empty or not JSON still give an
 * ApiError with code 10001.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.core.util.Logger;

public class ApiError {

    private static final String TAG = "h";

    public final int code;

    public final String message;

    /**
     * Never null: the constructor falls back to a built object when no text is given or the text
     * fails to parse.
     */
    public final JSONObject json;

    private ApiError(final int code, final String message) {
        this(code, message, null);
    }

    private ApiError(final int code, final String message, final String json) {
        this.code = code;
        this.message = message;

        JSONObject j = null;
        if (json != null) {
            try {
                j = new JSONObject(json);
            } catch (final JSONException e) {
                Logger.error(TAG, "error parse fail", e);
            }
        }
        // The fallback carries the same code and message, so code 10000 with message "timeout"
        // gives {"error":10000,"message":"timeout"}.
        if (j == null) {
            j = new JSONObject();
            try {
                j.put("error", code);
                j.put("message", message);
            } catch (final JSONException e) {
                Logger.error(TAG, "error parse fail", e);
            }
        }
        this.json = j;
    }

    public static ApiError ofMessage(final String message) {
        return new ApiError(10000, message);
    }

    public static ApiError parse(final String json) {
        if (json == null || json.equals("")) {
            return new ApiError(10001, "Server error is empty.");
        }

        try {
            final JSONObject error = new JSONObject(json);

            // Without an "error" key the body isn't treated as an error, and the caller gets null.
            if (!error.has("error")) {
                return null;
            }

            int code;
            String message;
            try {
                JSONObject e = error.getJSONObject("error");

                code = e.getInt("code");

                Object m = e.get("message");
                message = m == JSONObject.NULL ? null : m.toString();

            } catch (JSONException ex) {
                // OAuth-style error: "error" is a string code
                String e = error.getString("error");

                // Known string codes map to 101 through 105; for example, "invalid_grant" gives
                // 103, and any other string gives 100.
                switch (e) {
                    case "invalid_request":
                        code = 101;
                        break;
                    case "invalid_client":
                        code = 102;
                        break;
                    case "invalid_grant":
                        code = 103;
                        break;
                    case "unauthorized_client":
                        code = 104;
                        break;
                    case "unsupported_grant_type":
                        code = 105;
                        break;
                    default:
                        code = 100;
                        break;
                }

                // A missing error_description throws here, and the outer catch then returns code
                // 10001 with the whole body as the message.
                Object m = error.get("error_description");
                message = m == JSONObject.NULL ? null : m.toString();

            }

            return new ApiError(code, message, json);
        } catch (final JSONException e) {
            return new ApiError(10001, json);
        }
    }

    @Override
    public String toString() {
        return "[" + "json: " + json.toString() + "]";
    }
}
