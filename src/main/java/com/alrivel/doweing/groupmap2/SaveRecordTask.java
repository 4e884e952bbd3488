/*
 * Creates a chat from firstId, secondId and the text, with a SUCCESS status and the fragment's
 * current groups. It then posts ConnectedSaveRunnable to add the chat to the fragment and pass the
 * connection state to resendChat.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.ChatSendResult;

class SaveRecordTask extends BackgroundTask {
    final GroupMapFragment fragment;
    final long firstId;
    final long secondId;
    final String text;

    SaveRecordTask(GroupMapFragment fragment, long firstId, long secondId, String text) {
        this.fragment = fragment;
        this.firstId = firstId;
        this.secondId = secondId;
        this.text = text;
    }

    @Override
    public void run() {
        Chat chat = Chat.create(firstId, secondId, false, text, ChatSendResult.SUCCESS, fragment.currentGroup, fragment.currentGroup2);
        postToMainThread(new ConnectedSaveRunnable(this, chat));
    }
}
