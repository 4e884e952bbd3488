/*
 * Reports whether the app can reach its server. The active network is checked first, and only when
 * one is connected or connecting does PingChecker run a ping, whose result is passed on. With no
 * network the listener gets false at once. The static helpers and the broadcast path all end in
 * notifyConnectionState, so a listener may be called synchronously or later, once the ping
 * finishes.
 */
package com.alrivel.doweing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionReceiver extends BroadcastReceiver {

    public interface ConnectionListener {
        void onConnectionChanged(boolean isConnected);
    }

    /**
     * A ConnectionListener whose answer arrives as onResult.
     */
    public interface Callback extends ConnectionListener {
        /**
         * Implementers supply only this method; the default onConnectionChanged below forwards
         * every result to it.
         */
        void onResult(boolean isConnected);

        @Override
        default void onConnectionChanged(boolean isConnected) {
            onResult(isConnected);
        }
    }

    private ConnectionListener listener;

    /**
     * The listener must be non-null on both paths, because it is called without a check, either
     * directly or from the ping callback.
     */
    public static void notifyConnectionState(Context context, ConnectionListener listener) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean hasConnect = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if(hasConnect) {
            PingChecker.pingHost(context, new PingChecker.PingListener() {
                @Override
                public void onPingResult(boolean isServerConnected) {
                    listener.onConnectionChanged(isServerConnected);
                }
            });
        } else {
            listener.onConnectionChanged(false);
        }
    }

    public static void checkConnection(Context context, ConnectionListener listener) {
        notifyConnectionState(context, listener);
    }

    public static void check(Context context, ConnectionListener listener) {
        notifyConnectionState(context, listener);
    }

    /**
     * Runs the same one-off check as checkConnection and check. It does not store the listener for
     * later broadcasts.
     */
    public static void register(Context context, ConnectionListener listener) {
        notifyConnectionState(context, listener);
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before setListener has been called are ignored.
        if(listener!= null) notifyConnectionState(context, listener);
    }
}
