/*
 * Runs the start and finish achievement calls off the caller's path and hands each outcome to a
 * listener. Each public method wraps an AsyncTask2 whose task reads the token from the Labeled,
 * calls the matching private request method and publishes the ApiResult. The callback then splits
 * that result into success, data and error for the listener. The request methods turn a missing
 * token, a failed ApiClient call or an unparsable response body into a failed ApiResult instead of
 * throwing.
 */
package app.social;

import java.text.ParseException;

import org.json.JSONException;

import app.client.core.api.ApiClient;
import app.sdk.core.api.data.ApiResult;
import app.api.model.ApiError;
import app.api.model.JsonTimeConverter;
import app.api.model.Labeled;
import app.sdk.core.util.AsyncTask2;
import app.sdk.core.util.Logger;

public class Achievements {
    /**
     * Starts an achievement in the background and reports the result to the listener.
     */
    public static void startAchievement(
            final String achievementId,
            final StartListener listener,
            final Labeled labeled) {
        AsyncTask2<ApiResult<JsonTimeConverter>, Void> task = new AsyncTask2<>(
                new AsyncTask2.Task<ApiResult<JsonTimeConverter>, Void>() {
                    @Override
                    public void run(AsyncTask2.TaskContext<ApiResult<JsonTimeConverter>> context,
                                    Void... values) {
                        // The token is the label of the given Labeled. A null Labeled yields a
                        // null token, which requestStartAchievement turns into a failed result
                        // without calling the API.
                        String token = labeled != null ? labeled.getLabel() : null;
                        ApiResult<JsonTimeConverter> result = requestStartAchievement(
                                achievementId, token
                        );
                        // The outcome reaches the caller only through this published result and
                        // the listener; startAchievement itself returns nothing.
                        context.publish(result);
                    }
                },
                new AsyncTask2.TaskCallback<ApiResult<JsonTimeConverter>>() {
                    @Override
                    public void onComplete(ApiResult<JsonTimeConverter> result) {
                        // A null listener is allowed: the request still runs, but its result is
                        // dropped. Data is null whenever success is false, because every failure
                        // path builds the result with null data.
                        if (listener != null)
                            listener.onResult(result.success, result.data, result.error);
                    }
                });
        // Nothing is requested until execute is called on the task built above.
        task.execute();
    }

    /**
     * Finishes an achievement in the background and reports the result to the listener.
     */
    public static void finishAchievement(
            final String achievementId,
            final FinishListener listener,
            final Labeled labeled) {
        AsyncTask2<ApiResult<JsonTimeConverter>, Void> task = new AsyncTask2<>(
                new AsyncTask2.Task<ApiResult<JsonTimeConverter>, Void>() {
                    @Override
                    public void run(AsyncTask2.TaskContext<ApiResult<JsonTimeConverter>> context,
                                    Void... values) {
                        // Same token rule as startAchievement: no labeled means a null token and
                        // a failed result.
                        String token = labeled != null ? labeled.getLabel() : null;
                        ApiResult<JsonTimeConverter> result = requestFinishAchievement(
                                achievementId, token
                        );
                        context.publish(result);
                    }
                },
                new AsyncTask2.TaskCallback<ApiResult<JsonTimeConverter>>() {
                    @Override
                    public void onComplete(ApiResult<JsonTimeConverter> result) {
                        // Same null-listener rule as startAchievement: the finish call is still
                        // made, and only the report is skipped.
                        if (listener != null)
                            listener.onResult(result.success, result.data, result.error);
                    }
                });
        task.execute();
    }

    private static final String TAG = "a";

    /**
     * Calls start_achievement and parses the response.
     *
     * return ApiResult<JsonTimeConverter> on success, or an ApiResult carrying an ApiError
     * if an error occurs.
     */
    private static ApiResult<JsonTimeConverter> requestStartAchievement(String achievementId,
                                                          String token){
        ApiResult<JsonTimeConverter> result;
        // Checked before any network call, so a missing Labeled costs no request and the error
        // carries only a fixed message.
        if (token == null) {
            result = new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
            return result;
        }

        ApiResult<String> r = ApiClient.startAchievement(token, achievementId);
        // On API failure the error reported by ApiClient is passed through unchanged rather than
        // replaced by a local message.
        if (!r.success) {
            Logger.error(TAG, "startAchievement() - start_achievement: " + r);
            result = new ApiResult<>(false, null, r.error);
            return result;
        }

        try {
            // The response body is parsed into a JsonTimeConverter; this can throw JSONException
            // or ParseException, both caught below.
            JsonTimeConverter date = new JsonTimeConverter(r.data);
            result = new ApiResult<>(true, date, null);

        } catch (JSONException | ParseException e) {
            // A call that succeeded but returned a malformed body still ends as a failure; the
            // exception is logged here but not passed to the listener.
            String m = "Achievements start_achievement api result can not be parsed.";
            result = new ApiResult<>(false, null, ApiError.ofMessage(m));
            Logger.error(TAG, "startAchievement() - start_achievement: " + result, e);
        }
        return result;
    }

    /**
     * Calls finish_achievement and parses the response.
     *
     * return ApiResult<JsonTimeConverter> on success, or an ApiResult carrying an ApiError
     * if an error occurs.
     */
    private static ApiResult<JsonTimeConverter> requestFinishAchievement(String achievementId,
                                                           String token) {
        ApiResult<JsonTimeConverter> result;
        if (token == null) {
            result = new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
            return result;
        }

        ApiResult<String> r = ApiClient.finishAchievement(token, achievementId);
        // As in requestStartAchievement, ApiClient's own error is handed on unchanged.
        if (!r.success) {
            Logger.error(TAG, "finishAchievement() - finish_achievement: " + r);
            result = new ApiResult<>(false, null, r.error);
            return result;
        }

        try {
            JsonTimeConverter date = new JsonTimeConverter(r.data);
            result = new ApiResult<>(true, date, null);

        } catch (JSONException | ParseException e) {
            // The parse error is reduced to a fixed message naming finish_achievement.
            String m = "Achievements finish_achievement api result can not be parsed.";
            result = new ApiResult<>(false, null, ApiError.ofMessage(m));
            Logger.error(TAG, "finishAchievement() - finish_achievement: " + result, e);
        }
        return result;
    }

    /**
     * Start and finish listeners share one signature; date is the parsed response body and is null
     * whenever success is false.
     */
    public interface StartListener {
        void onResult(boolean success, JsonTimeConverter date, ApiError error);
    }

    public interface FinishListener {
        void onResult(boolean success, JsonTimeConverter date, ApiError error);
    }
}
