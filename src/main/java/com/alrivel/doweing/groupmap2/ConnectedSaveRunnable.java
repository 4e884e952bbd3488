/*
 * Adds a newly created chat to the fragment, then asks ConnectionReceiver for the connection
 * state, whose answer goes through ConnectedSaveHandler to resendChat for the same chat.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.util.ConnectionReceiver;

class ConnectedSaveRunnable implements Runnable {
    final SaveRecordTask task;
    final Chat chat;

    ConnectedSaveRunnable(SaveRecordTask task, Chat chat) {
        this.task = task;
        this.chat = chat;
    }

    @Override
    public void run() {
        task.fragment.addChat(chat, true);
        ConnectionReceiver.notifyConnectionState(task.fragment.requireContext(), new ConnectedSaveHandler(this));
    }
}
