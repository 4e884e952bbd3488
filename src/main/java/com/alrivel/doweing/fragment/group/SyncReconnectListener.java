/*
 * Counterpart of ReconnectListener for the PinAddTask path: passes PinSyncTask's new chat and the
 * reported connected flag to sendChatMessage.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.util.ConnectionReceiver;

class SyncReconnectListener implements ConnectionReceiver.ConnectionListener {

    final PinSyncTask syncTask;

    SyncReconnectListener(PinSyncTask syncTask) {
        this.syncTask = syncTask;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        syncTask.addTask.listener.fragment.sendChatMessage(syncTask.newChat, connected);
    }
}
