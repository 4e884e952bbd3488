/*
 * Runs after a chat upload answers: with no error the stored chat is deleted, otherwise its status
 * becomes FAIL. In both cases PutRecordRunnable is posted to update the fragment's chats map and
 * chat panel.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.ChatSendResult;

class RecordResultTask extends BackgroundTask {
    final RecordUploadCallback callback;
    final ApiError error;
    final Chat updatedChat;

    RecordResultTask(RecordUploadCallback callback, ApiError error, Chat updatedChat) {
        this.callback = callback;
        this.error = error;
        this.updatedChat = updatedChat;
    }

    @Override
    public void run() {
        if (error == null) {
            callback.chat.delete();
        } else {
            callback.chat.updateStatus(ChatSendResult.FAIL);
        }

        postToMainThread(new PutRecordRunnable(this));
    }
}
