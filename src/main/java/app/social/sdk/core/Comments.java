/*
 * Each public helper wraps one ApiClient call in an AsyncTask2 that has a callback, so the helper
 * returns at once, the request runs on the shared worker pool and the listener hears the outcome
 * on the main thread. The private request methods do the blocking work. They read the token, call
 * the server and turn the raw response text into a model object. A missing token, a failed call or
 * an unparseable response each become an ApiResult with success false and an ApiError.
 */
package app.social.sdk.core;

import java.text.ParseException;

import org.json.JSONException;

import app.client.core.api.ApiClient;
import app.sdk.core.api.data.ApiResult;
import app.api.model.ApiError;
import app.api.model.Comment;
import app.api.model.JsonTimeConverter;
import app.api.model.Labeled;
import app.sdk.core.util.AsyncTask2;
import app.sdk.core.util.Logger;

/**
 * Static helpers for creating and deleting a comment. Each one runs its request on a background
 * task and reports to an optional listener on the main thread.
 */
public class Comments {
    /**
     * Creates a comment on the one of pointId, postId and challengeId that is not null.
     */
    public static void createComment(
            final String pointId,
            final String postId,
            final String challengeId,
            final String content,
            final CreateListener listener,
            final Labeled labeled) {
        // Because a callback is given, execute() hands the task to the worker pool and returns
        // null; nothing here waits for the result.
        AsyncTask2<ApiResult<Comment>, Void> task = new AsyncTask2<>(
                new AsyncTask2.Task<ApiResult<Comment>, Void>() {
                    @Override
                    public void run(AsyncTask2.TaskContext<ApiResult<Comment>> context, Void... values) {
                        // A null labeled, or a label of null, leaves token null, and
                        // requestCreateComment then fails without making a request.
                        String token = labeled != null ? labeled.getLabel() : null;
                        // The request method catches its parse errors and returns an ApiResult on
                        // each of its paths, so the one publish hands the callback a non-null
                        // result.
                        context.publish(requestCreateComment(pointId, postId, challengeId, content, token));
                    }
                },
                new AsyncTask2.TaskCallback<ApiResult<Comment>>() {
                    @Override
                    public void onComplete(ApiResult<Comment> result) {
                        // A null listener is allowed; the request is still made and its result is
                        // dropped.
                        if (listener != null)
                            listener.onResult(result.success, result.data, result.error);
                    }
                });
        task.execute();
    }

    /**
     * Deletes a comment in the background and reports the result to the listener.
     */
    public static void deleteComment(
            final String commentId,
            final DeleteListener listener,
            final Labeled labeled) {
        AsyncTask2<ApiResult<JsonTimeConverter>, Void> task = new AsyncTask2<>(
                new AsyncTask2.Task<ApiResult<JsonTimeConverter>, Void>() {
                    @Override
                    public void run(AsyncTask2.TaskContext<ApiResult<JsonTimeConverter>> context,
                                    Void... values) {
                        String token = labeled != null ? labeled.getLabel() : null;
                        context.publish(requestDeleteComment(commentId, token));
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

    private static final String TAG = "n";

    private static ApiResult<Comment> requestCreateComment(String pointId, String postId, String challengeId,
                                                           String content, String token) {
        // Checked before any network call, so this error carries fixed local text rather than a
        // server error.
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }
        ApiResult<String> r = ApiClient.createComment(token, pointId, postId, challengeId, content);
        // On failure the server's own ApiError is passed on unchanged, after the whole raw result
        // has been logged.
        if (!r.success) {
            Logger.error(TAG, "createComment() - create_comment: " + r);
            return new ApiResult<>(false, null, r.error);
        }
        // The raw response text is parsed into a Comment here; a JSON or date parse failure
        // becomes a failed result with a local message, logged together with its exception.
        try {
            return new ApiResult<>(true, new Comment(r.data), null);
        } catch (JSONException | ParseException e) {
            ApiResult<Comment> result = new ApiResult<>(false, null,
                    ApiError.ofMessage("Comments create_comment api result can not be parsed."));
            Logger.error(TAG, "createComment() - create_comment: " + result, e);
            return result;
        }
    }

    /**
     * Same steps as requestCreateComment; on success the response text is read as a
     * JsonTimeConverter instead of a Comment.
     */
    private static ApiResult<JsonTimeConverter> requestDeleteComment(String commentId, String token) {
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }
        ApiResult<String> r = ApiClient.deleteComment(token, commentId);
        if (!r.success) {
            Logger.error(TAG, "deleteComment() - delete_comment: " + r);
            return new ApiResult<>(false, null, r.error);
        }
        try {
            return new ApiResult<>(true, new JsonTimeConverter(r.data), null);
        } catch (JSONException | ParseException e) {
            ApiResult<JsonTimeConverter> result = new ApiResult<>(false, null,
                    ApiError.ofMessage("Comments delete_comment api result can not be parsed."));
            Logger.error(TAG, "deleteComment() - delete_comment: " + result, e);
            return result;
        }
    }

    /**
     * On success, comment is set and error is null. On failure, comment is null.
     */
    public interface CreateListener {
        void onResult(boolean success, Comment comment, ApiError error);
    }

    /**
     * Like CreateListener: on success date holds the parsed server response, on failure it is
     * null.
     */
    public interface DeleteListener {
        void onResult(boolean success, JsonTimeConverter date, ApiError error);
    }
}
