/*
 * Main-thread step after PinCreationTask: adds the chat to the fragment, then requests the
 * connection state, which ReconnectListener uses to send it.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.util.ConnectionReceiver;

class ReconnectTask implements Runnable {

    final PinCreationTask task;
    final Chat chat;

    ReconnectTask(PinCreationTask task, Chat chat) {
        this.task = task;
        this.chat = chat;
    }

    @Override
    public void run() {
        task.fragment.addChat(chat, true);
        ConnectionReceiver.notifyConnectionState(task.fragment.requireContext(), new ReconnectListener(this));
    }
}
