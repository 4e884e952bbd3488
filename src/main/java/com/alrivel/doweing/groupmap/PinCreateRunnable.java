/*
 * On the main thread, adds the newly created chat to the fragment and then asks ConnectionReceiver
 * for the connection state, so that PinCreateConnectionReceiver can send it.
 */
package com.alrivel.doweing.groupmap;

import android.content.Context;

import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.util.ConnectionReceiver;

class PinCreateRunnable implements Runnable {
    final PinCreateTask createTask;
    final Chat chat;

    PinCreateRunnable(PinCreateTask t, Chat ch) {
        createTask = t;
        chat = ch;
    }

    @Override
    public void run() {
        createTask.fragment.addChat(chat, true);
        Context context = createTask.fragment.getContext();
        // Without a context the chat stays added but is never sent from here.
        if (context != null) {
            ConnectionReceiver.notifyConnectionState(context, new PinCreateConnectionReceiver(this));
        }
    }
}
