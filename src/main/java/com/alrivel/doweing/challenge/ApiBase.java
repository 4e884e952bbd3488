package com.alrivel.doweing.challenge;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.api.ApiError;

import org.json.JSONException;

import java.text.ParseException;

import io.realm.Realm;
import io.realm.RealmObject;

import app.api.model.Labeled;
import app.sdk.core.api.data.ApiResult;
import app.sdk.core.util.Logger;

/**
 * Base of the app's server facades. It hands the SDK the signed-in user's bearer token (executor()
 * and callback() give the same token source), and runs a facade's request: the call and the
 * storing of its result on a RealmThread, the caller's callback on the main thread once the
 * writes are committed.
 * <p>
 * The token is kept in the app's preferences under "access_token" (there is no sign-in screen in
 * this app; whoever signs the user in stores it there).
 */
public class ApiBase {

    static final String PREFERENCES = "app_preferences";
    static final String KEY_ACCESS_TOKEN = "access_token";

    private static final String TAG = "b0";

    private static final Labeled TOKEN = new Labeled() {
        @Override
        public String getLabel() {
            Context context = MyApplication.getContext();
            if (context == null) return null;
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            return preferences.getString(KEY_ACCESS_TOKEN, null);
        }
    };

    /**
     * The token source the SDK calls are run with.
     */
    public static Labeled executor() {
        return TOKEN;
    }

    static Labeled callback() {
        return executor();
    }

    /**
     * A failed server call, carrying the SDK's error.
     */
    static final class Failure extends Exception {
        final app.api.model.ApiError error;

        Failure(app.api.model.ApiError error) {
            super(String.valueOf(error));
            this.error = error;
        }
    }

    /**
     * The response text of a successful call; a failed one throws its error.
     */
    static String data(ApiResult<String> result) throws Failure {
        if (!result.success) throw new Failure(result.error);
        return result.data;
    }

    /**
     * The work of one facade call, run on a RealmThread with the token: it calls the server,
     * stores what came back and returns what the callback is to get. It may call commit() before
     * reading back what it stored.
     */
    abstract static class Call<T> extends BackgroundTask {
        private String name;
        private Done<T> done;

        abstract T run(String token) throws Failure, JSONException, ParseException;

        /**
         * Commits the writes queued so far, so the local store can be read back.
         */
        final void commit() {
            notifyChanged();
        }

        @Override
        public final void run() {
            String token = TOKEN.getLabel();
            T result = null;
            ApiError error = null;
            if (token == null) {
                error = ApiError.of(app.api.model.ApiError.ofMessage("token == null"));
            } else {
                try {
                    result = run(token);
                } catch (Failure e) {
                    Logger.error(TAG, name + ": " + e.error);
                    error = ApiError.of(e.error);
                } catch (JSONException | ParseException e) {
                    Logger.error(TAG, name + ": the api result can not be parsed.", e);
                    error = ApiError.of(app.api.model.ApiError.ofMessage(name + " api result can not be parsed."));
                }
            }
            final T value = error == null ? result : null;
            final ApiError failure = error;
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (done != null) done.onDone(failure, value);
                }
            });
        }
    }

    /**
     * Receives the outcome on the main thread: a null error and the result, or an error and null.
     */
    interface Done<T> {
        void onDone(ApiError error, T result);
    }

    /**
     * Work on the local store only, run on a RealmThread; the result goes to the main thread.
     */
    abstract static class Local<T> extends BackgroundTask {
        private Done<T> done;

        abstract T read();

        @Override
        public final void run() {
            final T value = read();
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (done != null) done.onDone(null, value);
                }
            });
        }
    }

    /**
     * Queues deleting the stored record of a cache (its links to other records go with it). Must
     * run on a PLIThread.
     */
    static <R extends RealmObject> void deleteRecord(RealmBackedCache<R> cache) {
        cache.addTransactionTask(new RealmTransaction<R>() {
            @Override
            public void execute(Realm realm, R record) {
                record.deleteFromRealm();
            }
        });
    }

    static <T> void request(String name, Call<T> call, Done<T> done) {
        call.name = name;
        call.done = done;
        new RealmThread(call).start();
    }

    static <T> void query(Local<T> local, Done<T> done) {
        local.done = done;
        new RealmThread(local).start();
    }
}
