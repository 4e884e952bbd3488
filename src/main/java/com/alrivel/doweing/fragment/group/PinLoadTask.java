/*
 * Background step that settles the local chat held by PinLoadListener, marking it completed on
 * success or setting FAIL on any error. It then posts PinCacheUpdateTask to the main thread.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.api.ApiError;

class PinLoadTask extends BackgroundTask {

    final PinLoadListener listener;
    final ApiError error;
    /**
     * The chat returned by the server; PinCacheUpdateTask stores it only when error is null.
     */
    final Chat chat;

    PinLoadTask(PinLoadListener listener, ApiError error, Chat chat) {
        this.listener = listener;
        this.error = error;
        this.chat = chat;
    }

    @Override
    public void run() {
        if (error == null) {
            listener.chat.markCompleted();
        } else {
            listener.chat.setSendResult(GroupRoles.ChatSendResult.FAIL);
        }
        runOnMainThread(new PinCacheUpdateTask(this));
    }
}
