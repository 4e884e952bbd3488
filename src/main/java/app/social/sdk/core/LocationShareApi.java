package app.social.sdk.core;

import org.json.JSONException;

import app.client.core.api.ApiClient;
import app.sdk.core.api.data.ApiResult;
import app.api.model.ApiError;
import app.api.model.Labeled;
import app.api.model.UserLocation;
import app.sdk.core.util.AsyncTask2;
import app.sdk.core.util.Logger;

/**
 * Posts the user's location to a group (the server passes it on to the group's members as a
 * location event). Runs on a background task and reports to an optional listener on the main
 * thread.
 */
public class LocationShareApi {
    /**
     * params is JSON object text, e.g. {"speed": 3.5}.
     */
    public static void updateLocation(
            final int groupId,
            final double latitude,
            final double longitude,
            final String params,
            final LocationCallback listener,
            final Labeled labeled) {
        AsyncTask2<ApiResult<UserLocation>, Void> task = new AsyncTask2<>(
                new AsyncTask2.Task<ApiResult<UserLocation>, Void>() {
                    @Override
                    public void run(AsyncTask2.TaskContext<ApiResult<UserLocation>> context, Void... values) {
                        String token = labeled != null ? labeled.getLabel() : null;
                        context.publish(requestUpdateLocation(groupId, latitude, longitude, params, token));
                    }
                },
                new AsyncTask2.TaskCallback<ApiResult<UserLocation>>() {
                    @Override
                    public void onComplete(ApiResult<UserLocation> result) {
                        if (listener != null)
                            listener.onResult(result.success, result.data, result.error);
                    }
                });
        task.execute();
    }

    private static final String TAG = "o";

    private static ApiResult<UserLocation> requestUpdateLocation(int groupId, double latitude, double longitude,
                                                                 String params, String token) {
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }
        ApiResult<String> r = ApiClient.updateLocation(token, groupId, latitude, longitude, params);
        if (!r.success) {
            Logger.error(TAG, "updateLocation() - create_location: " + r);
            return new ApiResult<>(false, null, r.error);
        }
        try {
            return new ApiResult<>(true, new UserLocation(r.data), null);
        } catch (JSONException e) {
            ApiResult<UserLocation> result = new ApiResult<>(false, null,
                    ApiError.ofMessage("LocationShareApi create_location api result can not be parsed."));
            Logger.error(TAG, "updateLocation() - create_location: " + result, e);
            return result;
        }
    }

    /**
     * On success, location is set and error is null. On failure, location is null.
     */
    public interface LocationCallback {
        void onResult(boolean result, UserLocation location, ApiError error);
    }
}
