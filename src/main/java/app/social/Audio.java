/*
 * Deletes and creates audio entries through ApiClient without blocking the caller, delivering the
 * outcome to listeners. Each public method builds an AsyncTask2: the task derives the token from
 * the Labeled, runs the private request method and publishes its ApiResult. The callback forwards
 * success, data and error to the listener when one is given. Deletion parses the response as a
 * JsonTimeConverter, while creation parses it into an app.api.model.Audio.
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

public class Audio {
    /**
     * Delete a specific audio by its ID.
     */
    public static void deleteAudio2(
            final String audioId,
            final DeleteListener listener,
            final Labeled labeled) {
        AsyncTask2<ApiResult<JsonTimeConverter>, Void> task = new AsyncTask2<>(
                new AsyncTask2.Task<ApiResult<JsonTimeConverter>, Void>() {
                    @Override
                    public void run(AsyncTask2.TaskContext<ApiResult<JsonTimeConverter>> context,
                                    Void... values) {
                        // A null Labeled gives a null token, which requestDeleteAudio answers with
                        // a failed result and no API call.
                        String token = labeled != null ? labeled.getLabel() : null;
                        ApiResult<JsonTimeConverter> result = requestDeleteAudio(audioId, token);
                        context.publish(result);
                    }
                },
                new AsyncTask2.TaskCallback<ApiResult<JsonTimeConverter>>() {
                    @Override
                    public void onComplete(ApiResult<JsonTimeConverter> result) {
                        // With no listener the delete still happens, but its result is discarded.
                        if (listener != null)
                            listener.onResult(result.success, result.data, result.error);
                    }
                });
        task.execute();
    }

    /**
     * Creates an audio in the background and reports the result to the listener.
     */
    public static void createAudio2(
            final String pointId,
            final String filename,
            final CreateListener listener,
            final Labeled labeled) {
        // The model type is written fully qualified because the simple name Audio here refers to
        // this enclosing class.
        AsyncTask2<ApiResult<app.api.model.Audio>, Void> task = new AsyncTask2<>(
                new AsyncTask2.Task<ApiResult<app.api.model.Audio>, Void>() {
                    @Override
                    public void run(AsyncTask2.TaskContext<ApiResult<app.api.model.Audio>> context,
                                    Void... values) {
                        String token = labeled != null ? labeled.getLabel() : null;
                        ApiResult<app.api.model.Audio> result = requestCreateAudio(
                                pointId, filename, token
                        );
                        context.publish(result);
                    }
                },
                new AsyncTask2.TaskCallback<ApiResult<app.api.model.Audio>>() {
                    @Override
                    public void onComplete(ApiResult<app.api.model.Audio> result) {
                        // audio is null in every failed result, so listeners must check success
                        // before using it.
                        if (listener != null)
                            listener.onResult(result.success, result.data, result.error);
                    }
                });
        task.execute();
    }

    private static final String TAG = "b";

    /**
     * Calls delete_audio and parses the response.
     *
     * return ApiResult<JsonTimeConverter> on success, or an ApiResult carrying an ApiError
     * if an error occurs.
     */
    private static ApiResult<JsonTimeConverter> requestDeleteAudio(String audioId, String token){
        ApiResult<JsonTimeConverter> result;
        // The token is checked first, so no request is sent without one.
        if (token == null) {
            result = new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
            return result;
        }

        ApiResult<String> r = ApiClient.deleteAudio(token, audioId);
        // ApiClient's error is passed through as is, and the failure is logged under this class's
        // tag.
        if (!r.success) {
            Logger.error(TAG, "deleteAudio() - delete_audio: " + r);
            result = new ApiResult<>(false, null, r.error);
            return result;
        }

        try {
            // Parsing may throw JSONException or ParseException; either turns a successful call
            // into a failed result below.
            JsonTimeConverter date = new JsonTimeConverter(r.data);
            result = new ApiResult<>(true, date, null);

        } catch (JSONException | ParseException e) {
            // The message is fixed, and the underlying exception goes only to the log.
            String m = "Audios delete_audio api result can not be parsed.";
            result = new ApiResult<>(false, null, ApiError.ofMessage(m));
            Logger.error(TAG, "deleteAudio() - delete_audio: " + result, e);
        }
        return result;
    }

    /**
     * Calls create_audio and parses the response.
     *
     * return ApiResult<app.api.model.Audio> on success, or an ApiResult carrying
     * an ApiError if an error occurs.
     */
    private static ApiResult<app.api.model.Audio> requestCreateAudio(String pointId, String filename,
                                                   String token) {
        ApiResult<app.api.model.Audio> result;
        if (token == null) {
            result = new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
            return result;
        }

        // pointId and filename are handed to ApiClient as given; nothing here checks them for null
        // or empty values.
        ApiResult<String> r = ApiClient.createAudio(token, pointId, filename);
        if (!r.success) {
            Logger.error(TAG, "createAudio() - create_audio: " + r);
            result = new ApiResult<>(false, null, r.error);
            return result;
        }

        try {
            // The body is parsed into the model Audio; any parse exception makes the result a
            // failure with null data.
            app.api.model.Audio comment = new app.api.model.Audio(r.data);
            result = new ApiResult<>(true, comment, null);

        } catch (JSONException | ParseException e) {
            String m = "Audios create_audio api result can not be parsed.";
            result = new ApiResult<>(false, null, ApiError.ofMessage(m));
            Logger.error(TAG, "createAudio() - create_audio: " + result, e);
        }
        return result;
    }

    public interface DeleteListener {
        void onResult(boolean success, JsonTimeConverter date, ApiError error);
    }

    public interface CreateListener {
        /**
         * audio holds the created entry parsed from the response and is null whenever success is
         * false.
         */
        void onResult(boolean success, app.api.model.Audio audio, ApiError error);
    }
}
