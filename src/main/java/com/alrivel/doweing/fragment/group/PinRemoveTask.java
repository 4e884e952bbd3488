/*
 * Background half of chat deletion: marks the chat completed, after which PinRemoveUpdateTask
 * removes it from the fragment on the main thread.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Chat;

class PinRemoveTask extends BackgroundTask {

    final GroupChatPanelListener listener;
    final Chat chat;

    PinRemoveTask(GroupChatPanelListener listener, Chat chat) {
        this.listener = listener;
        this.chat = chat;
    }

    @Override
    public void run() {
        chat.markCompleted();
        runOnMainThread(new PinRemoveUpdateTask(this));
    }
}
