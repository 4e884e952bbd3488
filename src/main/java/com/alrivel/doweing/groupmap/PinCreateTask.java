/*
 * Builds a chat message from the user id, group id and text inside the background task, marked
 * with a SUCCESS send result. It then posts PinCreateRunnable to add and send the chat on the main
 * thread.
 */
package com.alrivel.doweing.groupmap;

import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.ChatSendResult;

class PinCreateTask extends BackgroundTask {
    final GroupMapFragment fragment;
    /**
     * This is the sender id given to Chat.create, separate from the group id.
     */
    final long userId;
    final long groupId;
    final String text;

    PinCreateTask(GroupMapFragment fr, long uid, long groupId, String text) {
        fragment = fr;
        userId = uid;
        this.groupId = groupId;
        this.text = text;
    }

    @Override
    public void run() {
        Chat chat = Chat.create(userId, groupId, false, text, ChatSendResult.SUCCESS, fragment.groupInfo, fragment.currentGroup);
        postToMainThread(new PinCreateRunnable(this, chat));
    }
}
