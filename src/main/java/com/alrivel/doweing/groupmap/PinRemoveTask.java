/*
 * Started by GroupPanelListener.onChatRemoveRequested, this task marks the chat sent in the
 * background and then posts PinRemoveRunnable to remove the chat on the main thread.
 */
package com.alrivel.doweing.groupmap;

import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Chat;

class PinRemoveTask extends BackgroundTask {
    final GroupPanelListener listener;
    final Chat chat;

    PinRemoveTask(GroupPanelListener l, Chat c) {
        listener = l;
        chat = c;
    }

    @Override
    public void run() {
        chat.markSent();

        postToMainThread(new PinRemoveRunnable(this));
    }
}
