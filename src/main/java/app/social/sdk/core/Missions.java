/*
 * Each public helper wraps one ApiClient mission call in an AsyncTask2 with a callback, so it
 * returns at once while the request runs on the shared worker pool and the listener is called on
 * the main thread. The private request methods hold the blocking steps: take the token from
 * labeled, call the server, then read the response text as a JsonTimeConverter. A missing token, a
 * failed call and an unparseable response each end as an ApiResult with success false and an
 * ApiError, so the listener is handed a result on each of these paths.
 */
package app.social.sdk.core;

import java.text.ParseException;

import org.json.JSONException;

import app.client.core.api.ApiClient;
import app.sdk.core.api.data.ApiResult;
import app.api.model.ApiError;
import app.api.model.JsonTimeConverter;
import app.api.model.Labeled;
import app.sdk.core.util.AsyncTask2;
import app.sdk.core.util.Logger;

/**
 * Static helpers for starting and finishing a mission. Each one runs its request on a background
 * task and reports to an optional listener on the main thread.
 */
public class Missions {
    /**
     * Starts a mission in the background and reports the result to the listener.
     */
    public static void startMission(
            final String missionId,
            final StartListener listener,
            final Labeled labeled) {
        // With a callback, execute() queues the task and returns null; startMission does not wait
        // for the server.
        AsyncTask2<ApiResult<JsonTimeConverter>, Void> task = new AsyncTask2<>(
                new AsyncTask2.Task<ApiResult<JsonTimeConverter>, Void>() {
                    @Override
                    public void run(AsyncTask2.TaskContext<ApiResult<JsonTimeConverter>> context,
                                    Void... values) {
                        // token stays null when labeled is null or has no label, and
                        // requestStartMission then returns a failure without calling the server.
                        String token = labeled != null ? labeled.getLabel() : null;
                        context.publish(requestStartMission(missionId, token));
                    }
                },
                new AsyncTask2.TaskCallback<ApiResult<JsonTimeConverter>>() {
                    @Override
                    public void onComplete(ApiResult<JsonTimeConverter> result) {
                        // With a null listener the request still runs, but its result is dropped.
                        if (listener != null)
                            listener.onResult(result.success, result.data, result.error);
                    }
                });
        task.execute();
    }

    /**
     * Finishes a mission in the background and reports the result to the listener.
     */
    public static void finishMission(
            final String missionId,
            final FinishListener listener,
            final Labeled labeled) {
        AsyncTask2<ApiResult<JsonTimeConverter>, Void> task = new AsyncTask2<>(
                new AsyncTask2.Task<ApiResult<JsonTimeConverter>, Void>() {
                    @Override
                    public void run(AsyncTask2.TaskContext<ApiResult<JsonTimeConverter>> context,
                                    Void... values) {
                        String token = labeled != null ? labeled.getLabel() : null;
                        // Same flow as startMission; only the request method differs.
                        context.publish(requestFinishMission(missionId, token));
                    }
                },
                new AsyncTask2.TaskCallback<ApiResult<JsonTimeConverter>>() {
                    @Override
                    public void onComplete(ApiResult<JsonTimeConverter> result) {
                        if (listener != null)
                            listener.onResult(result.success, result.data, result.error);
                    }
                });
        task.execute();
    }

    /**
     * Log tag passed to Logger.error for every failure logged in this class.
     */
    private static final String TAG = "m";

    private static ApiResult<JsonTimeConverter> requestStartMission(String missionId, String token) {
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }
        // Blocks the worker thread until the server answers; a failed call keeps the server's
        // ApiError and is logged in full.
        ApiResult<String> r = ApiClient.startMission(token, missionId);
        if (!r.success) {
            Logger.error(TAG, "startMission() - start_mission: " + r);
            return new ApiResult<>(false, null, r.error);
        }
        // Both parse errors end here as one failed result with a local message, so a listener can
        // tell a JSON error from a date error only through the log.
        try {
            return new ApiResult<>(true, new JsonTimeConverter(r.data), null);
        } catch (JSONException | ParseException e) {
            ApiResult<JsonTimeConverter> result = new ApiResult<>(false, null,
                    ApiError.ofMessage("Missions start_mission api result can not be parsed."));
            Logger.error(TAG, "startMission() - start_mission: " + result, e);
            return result;
        }
    }

    /**
     * Mirrors requestStartMission step for step, with the finish call and its own log text.
     */
    private static ApiResult<JsonTimeConverter> requestFinishMission(String missionId, String token) {
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }
        ApiResult<String> r = ApiClient.finishMission(token, missionId);
        if (!r.success) {
            Logger.error(TAG, "finishMission() - finish_mission: " + r);
            return new ApiResult<>(false, null, r.error);
        }
        try {
            return new ApiResult<>(true, new JsonTimeConverter(r.data), null);
        } catch (JSONException | ParseException e) {
            ApiResult<JsonTimeConverter> result = new ApiResult<>(false, null,
                    ApiError.ofMessage("Missions finish_mission api result can not be parsed."));
            Logger.error(TAG, "finishMission() - finish_mission: " + result, e);
            return result;
        }
    }

    /**
     * On success, date is set and error is null. On failure, date is null and error is set.
     */
    public interface StartListener {
        void onResult(boolean success, JsonTimeConverter date, ApiError error);
    }

    /**
     * Same contract as StartListener: date is set only on success.
     */
    public interface FinishListener {
        void onResult(boolean success, JsonTimeConverter date, ApiError error);
    }
}
