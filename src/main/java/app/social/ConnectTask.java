package app.social;

import app.core.sdk.api.result.Result;
import app.api.model.ApiError;
import app.api.model.Labeled;
import app.sdk.core.util.AsyncTask2;

import java.util.LinkedHashMap;

/**
 * Builds and installs a new client on a worker thread, then hands the previous client's a() call
 * to the same thread.
 */
class ConnectTask implements AsyncTask2.Task<Result, Void> {
    final SocialKit2 socialKit;
    final Labeled token;
    final boolean reconnect;
    final d.j.a.d_2 previousClient;

    ConnectTask(SocialKit2 socialKit, Labeled token, boolean reconnect, d.j.a.d_2 previousClient) {
        this.socialKit = socialKit;
        this.token = token;
        this.reconnect = reconnect;
        this.previousClient = previousClient;
    }

    @Override
    public void execute(AsyncTask2.TaskContext<Result> tc, Void... params) {
        String tokenValue = token.getLabel();
        // Without a token nothing is built, and the current client field is left null.
        if (tokenValue == null) {
            tc.complete(new Result(false, ApiError.ofMessage("token == null")));
            return;
        }
        d.j.a.h.c_2 authorizer = new d.j.a.h.c_2("https://api.app.example/broadcasting/auth");
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + tokenValue);
        authorizer.a(headers);
        d.j.a.e_2 options = new d.j.a.e_2();
        options.b("ap1");
        options.a(authorizer);
        options.a(20000L);
        options.b(5000L);
        options.c("ws.app.example");
        options.a(443);
        d.j.a.d_2 pusher = new d.j.a.d_2("YOUR_PUSHER_APP_KEY", options);
        ConnectionListener connectionListener = new ConnectionListener(ConnectTask.this, pusher);
        // The old client is reached only after the new one exists, so there is no point where
        // neither is referenced.
        if (previousClient != null) {
            previousClient.a();
        }
        // connectionListener must be stored before it is handed to the new client. Otherwise the
        // first state change would fail the equality check in ConnectionListener and be handled as
        // stale.
        socialKit.client = pusher;
        socialKit.connecting = false;
        socialKit.connectionListener = connectionListener;
        pusher.a(connectionListener);
        tc.complete(new Result(true, null));
    }
}
