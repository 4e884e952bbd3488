/*
 * Sends the chat held by PinCreateRunnable through the fragment's sendChatMessage, together with
 * the connection state that ConnectionReceiver reports.
 */
package com.alrivel.doweing.groupmap;

import com.alrivel.doweing.util.ConnectionReceiver;

class PinCreateConnectionReceiver implements ConnectionReceiver.ConnectionListener {
    final PinCreateRunnable runnable;

    PinCreateConnectionReceiver(PinCreateRunnable r) {
        runnable = r;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        runnable.createTask.fragment.sendChatMessage(runnable.chat, connected);
    }
}
