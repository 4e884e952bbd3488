package app.social;

/**
 * Delivers one state change to the app listener on the main thread.
 */
class StateChangeRunnable implements Runnable {
    final ConnectionListener connectionListener;
    final d.j.a.g.d_2 change;

    StateChangeRunnable(ConnectionListener connectionListener, d.j.a.g.d_2 change) {
        this.connectionListener = connectionListener;
        this.change = change;
    }

    @Override
    public void run() {
        if (connectionListener.connectTask.socialKit.listener != null) {
            // Maps by ordinal: change.b() becomes previousState and change.a() becomes newState,
            // so both enums must keep the same order.
            connectionListener.connectTask.socialKit.listener.a(ConnectionState.values()[change.b().ordinal()], ConnectionState.values()[change.a().ordinal()]);
        }
    }
}
