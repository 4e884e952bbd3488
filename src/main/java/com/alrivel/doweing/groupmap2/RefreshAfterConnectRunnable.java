/*
 * Second half of a chat resend: replaces the old chat in the fragment with the newly created one,
 * refreshes the chat panel, then asks ConnectionReceiver for the connection state, which
 * ReconnectResultHandler forwards to resendChat.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.util.ConnectionReceiver;

class RefreshAfterConnectRunnable implements Runnable {
    final CreateRecordTask task;
    final Chat sentChat;

    RefreshAfterConnectRunnable(CreateRecordTask task, Chat sentChat) {
        this.task = task;
        this.sentChat = sentChat;
    }

    @Override
    public void run() {
        // The old entry is removed by the old chat's id, so it is gone from the map before the
        // panel refresh.
        task.listener.fragment.chats.remove(task.chat.getId());
        task.listener.fragment.addChat(sentChat, true);
        task.listener.fragment.chatPanel.update(task.listener.fragment.members.values(),
                task.listener.fragment.chats.values(),
                task.listener.fragment.pins,
                task.listener.fragment.drawings,
                task.listener.fragment.routes,
                task.listener.fragment.mediaMap);
        ConnectionReceiver.notifyConnectionState(task.listener.fragment.requireContext(), new ReconnectResultHandler(this));
    }
}
