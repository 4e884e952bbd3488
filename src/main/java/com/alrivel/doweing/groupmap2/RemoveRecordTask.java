/*
 * Deletes a chat, then posts RefreshListRunnable so that the fragment's map and chat panel drop it
 * only after the delete has run.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Chat;

class RemoveRecordTask extends BackgroundTask {
    final GroupChatPanelListener listener;
    final Chat chat;

    RemoveRecordTask(GroupChatPanelListener listener, Chat chat) {
        this.listener = listener;
        this.chat = chat;
    }

    @Override
    public void run() {
        chat.delete();
        postToMainThread(new RefreshListRunnable(this));
    }
}
