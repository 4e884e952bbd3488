/*
 * Receives the server result of saving a chat and, while the fragment is still added, starts
 * PinSaveTask in a BackgroundTask2; any result that arrives after detach is dropped.
 */
package com.alrivel.doweing.groupmap;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.callback.MediaCallback;
import com.alrivel.doweing.util.ThreadChecker;

class PinSaveCallback implements MediaCallback<Group3> {
    final GroupMapFragment fragment;
    final Chat chat;

    PinSaveCallback(GroupMapFragment fr, Chat ch) {
        fragment = fr;
        chat = ch;
    }

    @Override
    public void onResult(ApiError error, Group3 group, Chat savedChat) {
        ThreadChecker.checkMainThread();
        if (!fragment.isAdded()) {
            return;
        }
        // Both the local chat held here and the server's saved chat travel on, so PinSaveRunnable
        // can replace one with the other.
        new BackgroundTask2(new PinSaveTask(this, error, savedChat)).start();
    }
}
