/*
 * Resend step started by the chat panel: deletes the stored chat, creates a replacement with the
 * same content marked SUCCESS for the current groups, and posts RefreshAfterConnectRunnable to
 * swap it into the fragment.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.ChatSendResult;

class CreateRecordTask extends BackgroundTask {
    final GroupChatPanelListener listener;
    final Chat chat;

    CreateRecordTask(GroupChatPanelListener listener, Chat chat) {
        this.listener = listener;
        this.chat = chat;
    }

    @Override
    public void run() {
        chat.delete();
        Chat sentChat = Chat.create(listener.fragment.currentGroup.getUserId(), listener.fragment.currentGroup2.getId(), false, chat.getContent(), ChatSendResult.SUCCESS, listener.fragment.currentGroup, listener.fragment.currentGroup2);
        postToMainThread(new RefreshAfterConnectRunnable(this, sentChat));
    }
}
