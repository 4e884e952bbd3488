/*
 * Fetches a page of categories, each parsed as an Emoji, and reports it to a listener.
 * indexCategories2 runs requestIndexCategories inside an AsyncTask2 and forwards the published
 * ApiResult to the listener. The request method checks the token, defaults missing options and
 * calls ApiClient.searchCategories with the options rendered by toString. It then parses the body
 * into a PageList whose item parser builds one Emoji per entry.
 */
package app.social;

import java.text.ParseException;

import org.json.JSONException;

import app.client.core.api.ApiClient;
import app.sdk.core.api.data.ApiResult;
import app.api.model.ApiError;
import app.api.model.Emoji;
import app.api.model.Labeled;
import app.api.model.PageList;
import app.sdk.core.social.request.RequestOptions;
import app.sdk.core.util.AsyncTask2;
import app.sdk.core.util.Logger;

public class Categories {
    /**
     * Get categories.
     */
    public static void indexCategories2(
            final RequestOptions options,
            final CategoriesListener listener,
            final Labeled labeled) {
        AsyncTask2<ApiResult<PageList<Emoji>>, Void> task = new AsyncTask2<>(
                new AsyncTask2.Task<ApiResult<PageList<Emoji>>, Void>() {
                    @Override
                    public void run(AsyncTask2.TaskContext<ApiResult<PageList<Emoji>>> context, Void... values) {
                        // A null Labeled means a null token and a failed result without any
                        // request.
                        String token = labeled != null ? labeled.getLabel() : null;
                        ApiResult<PageList<Emoji>> result = requestIndexCategories(options, token);
                        context.publish(result);
                    }
                },
                new AsyncTask2.TaskCallback<ApiResult<PageList<Emoji>>>() {
                    @Override
                    public void onComplete(ApiResult<PageList<Emoji>> result) {
                        // Without a listener the fetch still runs, and its page is dropped.
                        if (listener != null)
                            listener.onResult(result.success, result.data, result.error);
                    }
                });
        task.execute();
    }

    private static final String TAG = "d";

    /**
     * Calls index_categories and parses the response. If options is null, options from a
     * fresh RequestOptionsBuilder are used.
     *
     * return ApiResult<PageList<Emoji>> on success, or an ApiResult carrying an ApiError
     * if an error occurs.
     */
    private static ApiResult<PageList<Emoji>> requestIndexCategories(
            RequestOptions options,
            String token) {
        ApiResult<PageList<Emoji>> result;
        if (token == null) {
            result = new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
            return result;
        }

        // Null options fall back to a builder with nothing set; reassigning the parameter leaves
        // the caller's reference untouched.
        if (options == null)
            options = new RequestOptions.RequestOptionsBuilder().build();
        // The options travel only as their toString form.
        ApiResult<String> r = ApiClient.searchCategories(token, options.toString());
        if (!r.success) {
            Logger.error(TAG, "indexCategories() - index_categories: " + r);
            result = new ApiResult<>(false, null, r.error);
            return result;
        }

        try {
            // The ItemParser builds one Emoji from each item's content string; its declared
            // ParseException and JSONException can reach the catch below.
            PageList<Emoji> emojis = new PageList<>(r.data, new PageList.ItemParser<Emoji>() {
                @Override
                public Emoji parse(String content) throws ParseException, JSONException {
                    return new Emoji(content);
                }
            });
            result = new ApiResult<>(true, emojis, null);

        } catch (JSONException | ParseException e) {
            // A malformed page fails as a whole, with data null and a fixed message.
            String m = "Categories index_categories api result can not be parsed.";
            result = new ApiResult<>(false, null, ApiError.ofMessage(m));
            Logger.error(TAG, "index_categories() - index_categories: " + result, e);
        }
        return result;
    }

    public interface CategoriesListener {
        void onResult(boolean success, PageList<Emoji> emojis, ApiError error);
    }
}
