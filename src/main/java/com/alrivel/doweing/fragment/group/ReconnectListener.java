/*
 * Receives the connection state requested in ReconnectTask and passes the chat PinCreationTask
 * built to the fragment's sendChatMessage with the connected flag.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.util.ConnectionReceiver;

class ReconnectListener implements ConnectionReceiver.ConnectionListener {

    final ReconnectTask reconnectTask;

    ReconnectListener(ReconnectTask reconnectTask) {
        this.reconnectTask = reconnectTask;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        reconnectTask.task.fragment.sendChatMessage(reconnectTask.chat, connected);
    }
}
