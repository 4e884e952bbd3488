/*
 * Background step that builds a Chat from a sender id, group id and message, with a SUCCESS send
 * result and the fragment's groupInfo and current group. It then posts ReconnectTask to the main
 * thread, which adds the chat to the fragment and sends it once the connection state is known.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.GroupRoles;

class PinCreationTask extends BackgroundTask {

    final GroupMapFragment fragment;
    final long senderId;
    final long groupId;
    final String message;

    PinCreationTask(GroupMapFragment fragment, long senderId, long groupId, String message) {
        this.fragment = fragment;
        this.senderId = senderId;
        this.groupId = groupId;
        this.message = message;
    }

    @Override
    public void run() {
        Chat chat = Chat.create(senderId, groupId, false, message, GroupRoles.ChatSendResult.SUCCESS,
                fragment.groupInfo, GroupMapFragment.currentGroup);
        runOnMainThread(new ReconnectTask(this, chat));
    }
}
