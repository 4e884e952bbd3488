package app.social;

import app.sdk.core.util.Logger;

/**
 * Handles state changes of one client. Only the listener currently stored in SocialKit2 updates
 * state and notifies the app. A stale one only calls disconnect() on its own client.
 */
class ConnectionListener implements com.pusher.client.connection.ConnectionEventListener {
    final ConnectTask connectTask;
    final com.pusher.client.Pusher client;


    ConnectionListener(ConnectTask connectTask, com.pusher.client.Pusher client) {
        this.connectTask = connectTask;
        this.client = client;
    }

    @Override
    public void onConnectionStateChange(final com.pusher.client.connection.ConnectionStateChange change) {
        com.pusher.client.connection.ConnectionEventListener connectionListener = connectTask.socialKit.connectionListener;
        // The check compares this listener against the stored field, so events of replaced clients
        // never reach the app.
        if (connectionListener != null && connectionListener.equals(ConnectionListener.this)) {
            // a disconnect was requested: close the client unless it is already going down
            if (connectTask.socialKit.reconnectEnabled && change.getCurrentState() != com.pusher.client.connection.ConnectionState.DISCONNECTED && change.getCurrentState() != com.pusher.client.connection.ConnectionState.DISCONNECTING) {
                client.disconnect();
                return;
            }
            Logger.d(SocialKit2.TAG, "onConnectionStateChange: " + change.getPreviousState() + " -> " + change.getCurrentState());
            // Stored flag true: stays true. connect(false): the flag turns true, so later changes
            // of this client go through the disconnect() branch above. connect(true): a new client is built
            // with the same token.
            if (change.getCurrentState() == com.pusher.client.connection.ConnectionState.DISCONNECTED) {
                if (connectTask.socialKit.reconnectEnabled) {
                    connectTask.socialKit.reconnectEnabled = true;
                } else if (!connectTask.reconnect) {
                    connectTask.socialKit.reconnectEnabled = true;
                } else {
                    connectTask.socialKit.connect(true, connectTask.token);
                }
            } else if (change.getCurrentState() == com.pusher.client.connection.ConnectionState.CONNECTED) {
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
        // disconnect() call as a requested disconnect.
        if (change.getCurrentState() == com.pusher.client.connection.ConnectionState.DISCONNECTED || change.getCurrentState() == com.pusher.client.connection.ConnectionState.DISCONNECTING) {
            return;
        }
        client.disconnect();
    }

    /**
     * Errors from replaced clients are dropped without logging.
     */
    @Override
    public void onError(final String message, final String code, final Exception exception) {
        com.pusher.client.connection.ConnectionEventListener connectionListener = connectTask.socialKit.connectionListener;
        if (connectionListener != null && connectionListener.equals(ConnectionListener.this)) {
            Logger.d(SocialKit2.TAG, "onError: message: " + message + ", code: " + code, exception);
            connectTask.socialKit.runOnMainThread(new ErrorRunnable(ConnectionListener.this, message, code, exception));
        }
    }
}
