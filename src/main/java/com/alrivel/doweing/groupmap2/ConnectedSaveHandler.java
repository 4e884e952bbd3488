/*
 * Connection-state listener that forwards the reported state, with the chat held by its
 * ConnectedSaveRunnable, to the fragment's resendChat.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.util.ConnectionReceiver;

class ConnectedSaveHandler implements ConnectionReceiver.ConnectionListener {
    final ConnectedSaveRunnable runnable;

    ConnectedSaveHandler(ConnectedSaveRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        runnable.task.fragment.resendChat(runnable.chat, connected);
    }
}
