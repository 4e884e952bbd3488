/*
 * Runs on the worker thread that SocialKit2.connect() starts: it builds a Pusher client whose
 * channel authorization sends the token as a Bearer header, attaches a new ConnectionListener,
 * stops the client that connect() detached, then installs the new client and listener in
 * SocialKit2 and starts connecting. The published Result reaches connect()'s callback, which
 * reports only failures.
 */
package app.social;

import app.core.sdk.api.result.Result;
import app.api.model.ApiError;
import app.api.model.Labeled;
import app.sdk.core.util.AsyncTask2;

import java.util.LinkedHashMap;

/**
 * Builds and installs a new client on a worker thread, then hands the previous client's disconnect() call
 * to the same thread.
 */
class ConnectTask implements AsyncTask2.Task<Result, Void> {
    final SocialKit2 socialKit;
    final Labeled token;
    final boolean reconnect;
    final com.pusher.client.Pusher previousClient;

    ConnectTask(SocialKit2 socialKit, Labeled token, boolean reconnect, com.pusher.client.Pusher previousClient) {
        this.socialKit = socialKit;
        this.token = token;
        this.reconnect = reconnect;
        this.previousClient = previousClient;
    }

    @Override
    public void run(AsyncTask2.TaskContext<Result> tc, Void... params) {
        String tokenValue = token.getLabel();
        // A null token publishes a failure, which connect() passes to Listener.onConnectionError;
        // no client is built, so socialKit.client stays null and socialKit.connecting stays true.
        if (tokenValue == null) {
            tc.publish(new Result(false, ApiError.ofMessage("token == null")));
            return;
        }
        com.pusher.client.util.HttpAuthorizer authorizer = new com.pusher.client.util.HttpAuthorizer("https://api.app.example/broadcasting/auth");
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + tokenValue);
        authorizer.setHeaders(headers);
        com.pusher.client.PusherOptions options = new com.pusher.client.PusherOptions();
        options.setCluster("ap1");
        options.setAuthorizer(authorizer);
        options.setActivityTimeout(20000L);
        options.setPongTimeout(5000L);
        options.setHost("ws.app.example");
        options.setWssPort(443);
        com.pusher.client.Pusher pusher = new com.pusher.client.Pusher("YOUR_PUSHER_APP_KEY", options);
        ConnectionListener connectionListener = new ConnectionListener(ConnectTask.this, pusher);
        if (previousClient != null) {
            previousClient.disconnect();
        }
        // Stored before pusher.connect() so the listener finds itself current from the first state
        // change; connecting false makes getConnectionState() read the client's own state.
        socialKit.client = pusher;
        socialKit.connecting = false;
        socialKit.connectionListener = connectionListener;
        pusher.connect(connectionListener);
        tc.publish(new Result(true, null));
    }
}
