package app.social;

/**
 * Delivers one state change to the app listener on the main thread.
 */
class StateChangeRunnable implements Runnable {
    final ConnectionListener connectionListener;
    final com.pusher.client.connection.ConnectionStateChange change;

    StateChangeRunnable(ConnectionListener connectionListener, com.pusher.client.connection.ConnectionStateChange change) {
        this.connectionListener = connectionListener;
        this.change = change;
    }

    @Override
    public void run() {
        if (connectionListener.connectTask.socialKit.listener != null) {
            // Maps by ordinal: change.getPreviousState() becomes previousState and change.getCurrentState() becomes newState,
            // so both enums must keep the same order.
            connectionListener.connectTask.socialKit.listener.onConnectionStateChanged(ConnectionState.values()[change.getPreviousState().ordinal()], ConnectionState.values()[change.getCurrentState().ordinal()]);
        }
    }
}
