/*
 * Receives the server's answer to sending a chat. On the main thread, and only while the fragment
 * is attached, it hands the error and the returned chat to PinLoadTask on a new TaskThread.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.data.Callbacks;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.data.TaskThread;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.util.ThreadChecker;

class PinLoadListener implements Callbacks.MediaCallback<Group> {

    final GroupMapFragment fragment;
    /**
     * The local chat the request was made for; sentChat in onResult is the server's copy.
     */
    final Chat chat;

    PinLoadListener(GroupMapFragment fragment, Chat chat) {
        this.fragment = fragment;
        this.chat = chat;
    }

    @Override
    public void onResult(ApiError error, Group group, Chat sentChat) {
        ThreadChecker.checkMainThread();
        if (!fragment.isAdded()) {
            return;
        }
        new TaskThread(new PinLoadTask(this, error, sentChat)).start();
    }
}
