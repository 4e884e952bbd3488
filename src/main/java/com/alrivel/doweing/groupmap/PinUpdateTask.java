/*
 * Marks the original chat sent in the background, builds a new chat with the same text and a
 * SUCCESS send result, and posts PinUpdateRunnable to swap it in and send it.
 */
package com.alrivel.doweing.groupmap;

import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.ChatSendResult;

class PinUpdateTask extends BackgroundTask {
    final GroupPanelListener listener;
    final Chat chat;

    PinUpdateTask(GroupPanelListener ln, Chat ch) {
        listener = ln;
        chat = ch;
    }

    @Override
    public void run() {
        // The original is marked before the new chat is built, and it is still the chat
        // PinUpdateRunnable removes from chatMap by its id.
        chat.markSent();
        Chat updatedChat = Chat.create(listener.fragment.groupInfo.getId(), listener.fragment.currentGroup.getId(),
                false, chat.getText(), ChatSendResult.SUCCESS, listener.fragment.groupInfo, listener.fragment.currentGroup);
        postToMainThread(new PinUpdateRunnable(this, updatedChat));
    }
}
