/*
 * In the background, records the save outcome on the local chat: it is marked sent on success and
 * given a FAIL send result on error. It then posts PinSaveRunnable to update the fragment's chat
 * list on the main thread.
 */
package com.alrivel.doweing.groupmap;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.ChatSendResult;

class PinSaveTask extends BackgroundTask {
    final PinSaveCallback callback;
    final ApiError error;
    final Chat savedChat;

    PinSaveTask(PinSaveCallback c, ApiError err, Chat sc) {
        callback = c;
        error = err;
        savedChat = sc;
    }

    @Override
    public void run() {
        if (error == null) {
            callback.chat.markSent();
        } else {
            callback.chat.setSendResult(ChatSendResult.FAIL);
        }
        postToMainThread(new PinSaveRunnable(this));
    }
}
