package app.social;

import app.sdk.core.util.Logger;

/**
 * Handles state changes of one client. Only the listener currently stored in SocialKit2 updates
 * state and notifies the app. A stale one only calls a() on its own client.
 */
class ConnectionListener implements d.j.a.g.b_2 {
    final ConnectTask connectTask;
    final d.j.a.d_2 client;


    ConnectionListener(ConnectTask connectTask, d.j.a.d_2 client) {
        this.connectTask = connectTask;
        this.client = client;
    }

    @Override
    public void a(final d.j.a.g.d_2 change) {
        d.j.a.g.b_2 connectionListener = connectTask.socialKit.connectionListener;
        // The check compares this listener against the stored field, so events of replaced clients
        // never reach the app.
        if (connectionListener != null && connectionListener.equals(ConnectionListener.this)) {
            // a disconnect was requested: close the client unless it is already going down
            if (connectTask.socialKit.reconnectEnabled && change.a() != d.j.a.g.c_2.DISCONNECTED && change.a() != d.j.a.g.c_2.DISCONNECTING) {
                client.a();
                return;
            }
            Logger.d(SocialKit2.TAG, "onConnectionStateChange: " + change.b() + " -> " + change.a());
            // Stored flag true: stays true. connect(false): the flag turns true, so later changes
            // of this client go through the a() branch above. connect(true): a new client is built
            // with the same token.
            if (change.a() == d.j.a.g.c_2.DISCONNECTED) {
                if (connectTask.socialKit.reconnectEnabled) {
                    connectTask.socialKit.reconnectEnabled = true;
                } else if (!connectTask.reconnect) {
                    connectTask.socialKit.reconnectEnabled = true;
                } else {
                    connectTask.socialKit.connect(true, connectTask.token);
                }
            } else if (change.a() == d.j.a.g.c_2.CONNECTED) {
                // The set lock is held across the loop, so ids added or removed from other threads
                // wait until the replay ends.
                synchronized (connectTask.socialKit.presenceChannels) {
                    for (String channelName : connectTask.socialKit.presenceChannels) {
                        connectTask.socialKit.subscribePresence(channelName, true);
                    }
                }
                synchronized (connectTask.socialKit.groupChannels) {
                    for (String channelName : connectTask.socialKit.groupChannels) {
                        connectTask.socialKit.subscribeGroup(channelName, true);
                    }
                }
            }
            connectTask.socialKit.runOnMainThread(new StateChangeRunnable(ConnectionListener.this, change));
            return;
        }
        // A stale client that is already going down is left alone. Any other state gets the same
        // a() call as a requested disconnect.
        if (change.a() == d.j.a.g.c_2.DISCONNECTED || change.a() == d.j.a.g.c_2.DISCONNECTING) {
            return;
        }
        client.a();
    }

    /**
     * Errors from replaced clients are dropped without logging.
     */
    @Override
    public void a(final String message, final String code, final Exception exception) {
        d.j.a.g.b_2 connectionListener = connectTask.socialKit.connectionListener;
        if (connectionListener != null && connectionListener.equals(ConnectionListener.this)) {
            Logger.d(SocialKit2.TAG, "onError: message: " + message + ", code: " + code, exception);
            connectTask.socialKit.runOnMainThread(new ErrorRunnable(ConnectionListener.this, message, code, exception));
        }
    }
}
