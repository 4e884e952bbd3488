/*
 * Fetches a single challenge as a Post, and also builds challenge URLs through ApiClient.
 * getChallenge runs requestChallenge in an AsyncTask2 and hands the published ApiResult to the
 * listener. requestChallenge checks the token, defaults null options, calls ApiClient.getChallenge
 * with the options' string form and parses the body into a Post. combine is a plain synchronous
 * pass-through.
 */
package app.social;

import java.text.ParseException;

import org.json.JSONException;

import app.client.core.api.ApiClient;
import app.sdk.core.api.data.ApiResult;
import app.api.model.ApiError;
import app.api.model.Labeled;
import app.api.model.Post;
import app.sdk.core.social.request.RequestOptions;
import app.sdk.core.util.AsyncTask2;
import app.sdk.core.util.Logger;

public class Challenges {
    /**
     * Building the URL is left entirely to ApiClient.challengeUrl. Origin and path are not checked
     * here.
     */
    public static String combine(String origin, String path) {
        return ApiClient.challengeUrl(origin, path);
    }

    /**
     * Fetches a challenge in the background and reports the result to the listener.
     */
    public static void getChallenge(
            final String challengeId,
            final RequestOptions options,
            final ChallengeListener listener,
            final Labeled labeled) {
        AsyncTask2<ApiResult<Post>, Void> task = new AsyncTask2<>(
                new AsyncTask2.Task<ApiResult<Post>, Void>() {
                    @Override
                    public void run(AsyncTask2.TaskContext<ApiResult<Post>> context, Void... values) {
                        // A null Labeled yields a null token, so requestChallenge fails fast with
                        // no API call.
                        String token = labeled != null ? labeled.getLabel() : null;
                        ApiResult<Post> result = requestChallenge(challengeId, options, token);
                        context.publish(result);
                    }
                },
                new AsyncTask2.TaskCallback<ApiResult<Post>>() {
                    @Override
                    public void onComplete(ApiResult<Post> result) {
                        // A missing listener only skips the report; the request is still made.
                        if (listener != null)
                            listener.onResult(result.success, result.data, result.error);
                    }
                });
        task.execute();
    }

    private static final String TAG = "e";

    /**
     * Calls get_challenge and parses the response. If options is null, options from a
     * fresh RequestOptionsBuilder are used.
     *
     * return ApiResult<Post> on success, or an ApiResult carrying an ApiError if an
     * error occurs.
     */
    private static ApiResult<Post> requestChallenge(
            String challengeId,
            RequestOptions options,
            String token) {
        ApiResult<Post> result;
        // Failing here first means no request is sent without a token.
        if (token == null) {
            result = new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
            return result;
        }

        // With null options, a builder with nothing set supplies the defaults.
        if (options == null)
            options = new RequestOptions.RequestOptionsBuilder().build();
        ApiResult<String> r = ApiClient.getChallenge(token, challengeId, options.toString());
        // ApiClient's error is passed on unchanged when the call itself fails.
        if (!r.success) {
            Logger.error(TAG, "getChallenge() - get_challenge: " + r);
            result = new ApiResult<>(false, null, r.error);
            return result;
        }

        try {
            // The Post is built from the raw response body; a parse exception is caught below.
            Post post = new Post(r.data);
            result = new ApiResult<>(true, post, null);

        } catch (JSONException | ParseException e) {
            // A successful call with an unparsable body is still reported as a failure, with post
            // null.
            String m = "Challenges get_challenge api result can not be parsed.";
            result = new ApiResult<>(false, null, ApiError.ofMessage(m));
            Logger.error(TAG, "getChallenge() - get_challenge: " + result, e);
        }
        return result;
    }

    public interface ChallengeListener {
        /**
         * post is null whenever success is false.
         */
        void onResult(boolean success, Post post, ApiError error);
    }
}
