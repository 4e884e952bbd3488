/*
 * Sends the rebuilt chat from PinUpdateRunnable through the fragment's sendChatMessage, passing
 * the connection state that ConnectionReceiver reports.
 */
package com.alrivel.doweing.groupmap;

import com.alrivel.doweing.util.ConnectionReceiver;

class PinUpdateConnectionReceiver implements ConnectionReceiver.ConnectionListener {
    final PinUpdateRunnable runnable;

    PinUpdateConnectionReceiver(PinUpdateRunnable r) {
        runnable = r;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        runnable.task.listener.fragment.sendChatMessage(runnable.updatedChat, connected);
    }
}
