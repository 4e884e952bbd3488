/*
 * Background step behind onPinCreated. It marks the given chat completed, builds a fresh Chat with
 * the same message and a SUCCESS send result for the current group, and posts PinSyncTask to swap
 * it in and send it.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.GroupRoles;

class PinAddTask extends BackgroundTask {

    final GroupChatPanelListener listener;
    final Chat chat;

    PinAddTask(GroupChatPanelListener listener, Chat chat) {
        this.listener = listener;
        this.chat = chat;
    }

    @Override
    public void run() {
        chat.markCompleted();
        Chat newChat = Chat.create(listener.fragment.groupInfo.getId(), GroupMapFragment.currentGroup.getId(), false,
                chat.getMessage(), GroupRoles.ChatSendResult.SUCCESS, listener.fragment.groupInfo,
                GroupMapFragment.currentGroup);
        runOnMainThread(new PinSyncTask(this, newChat));
    }
}
