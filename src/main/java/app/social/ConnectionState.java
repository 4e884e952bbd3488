package app.social;

/**
 * Connection states of the realtime client as SocialKit2 reports them to the app. The constants
 * are declared in the order of the library's own state enum, because SocialKit2 and
 * StateChangeRunnable map a library state to this one by ordinal.
 */
public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    RECONNECTING,
    ALL
}
