/*
 * Main-thread step after PinAddTask. It puts the new chat in place of the old one, refreshes the
 * chat panel, then asks ConnectionReceiver for the connection state, and SyncReconnectListener
 * sends the new chat with that flag.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.util.ConnectionReceiver;

class PinSyncTask implements Runnable {

    final PinAddTask addTask;
    final Chat newChat;

    PinSyncTask(PinAddTask addTask, Chat newChat) {
        this.addTask = addTask;
        this.newChat = newChat;
    }

    @Override
    public void run() {
        // The old chat is removed by its own id so it does not stay listed beside the new one.
        addTask.listener.fragment.messagesById.remove(Long.valueOf(addTask.chat.getId()));
        addTask.listener.fragment.addChat(newChat, true);
        addTask.listener.fragment.chatPanel.refreshItems(addTask.listener.fragment.membersById.values(),
                addTask.listener.fragment.messagesById.values(), addTask.listener.fragment.pinsById,
                addTask.listener.fragment.drawings, addTask.listener.fragment.routesById,
                addTask.listener.fragment.postsById);
        ConnectionReceiver.notifyConnectionState(addTask.listener.fragment.requireContext(),
                new SyncReconnectListener(this));
    }
}
