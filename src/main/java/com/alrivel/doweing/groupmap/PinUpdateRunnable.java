/*
 * On the main thread, replaces the old chat in chatMap with the one PinUpdateTask rebuilt and
 * refreshes the chat panel. It then asks ConnectionReceiver for the connection state so that
 * PinUpdateConnectionReceiver can send the rebuilt chat.
 */
package com.alrivel.doweing.groupmap;

import android.content.Context;

import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.util.ConnectionReceiver;

class PinUpdateRunnable implements Runnable {
    final PinUpdateTask task;
    final Chat updatedChat;

    PinUpdateRunnable(PinUpdateTask t, Chat updateChat) {
        task = t;
        updatedChat = updateChat;
    }

    @Override
    public void run() {
        // The old chat is removed by its own id before addChat runs, so the old and rebuilt chats
        // do not both stay in chatMap.
        task.listener.fragment.chatMap.remove(task.chat.getId());
        task.listener.fragment.addChat(updatedChat, true);
        // The panel refresh runs before the connection lookup, so the rebuilt chat is listed even
        // when no context is left to send it.
        task.listener.fragment.chatPanel.setItems(task.listener.fragment.memberMap.values(), task.listener.fragment.chatMap.values(), task.listener.fragment.pinMap, task.listener.fragment.drawingMap, task.listener.fragment.routeMap, task.listener.fragment.postsById);

        // getContext returns null if the fragment has been detached by the time this runs.
        Context context = task.listener.fragment.getContext();
        if (context != null) {
            ConnectionReceiver.notifyConnectionState(context, new PinUpdateConnectionReceiver(PinUpdateRunnable.this));
        }
    }
}
