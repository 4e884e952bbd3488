/*
 * Connection-state listener that passes the reported state and the replacement chat held by
 * RefreshAfterConnectRunnable to the fragment's resendChat.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.util.ConnectionReceiver;

class ReconnectResultHandler implements ConnectionReceiver.ConnectionListener {
    final RefreshAfterConnectRunnable runnable;

    ReconnectResultHandler(RefreshAfterConnectRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        runnable.task.listener.fragment.resendChat(runnable.sentChat, connected);
    }
}
