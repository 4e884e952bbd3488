/*
 * Receives the result of a chat media upload and, while the fragment is still added, starts a
 * RecordResultTask in a BackgroundTask2 that updates the stored chat before the fragment's map and
 * panel change. A result for a detached fragment is dropped and nothing is changed.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.callback.MediaCallback;
import com.alrivel.doweing.util.ThreadChecker;

class RecordUploadCallback implements MediaCallback<Group3> {
    final GroupMapFragment fragment;
    final Chat chat;

    RecordUploadCallback(GroupMapFragment fragment, Chat chat) {
        this.fragment = fragment;
        this.chat = chat;
    }

    @Override
    public void onResult(ApiError error, Group3 group, Chat updatedChat) {
        ThreadChecker.checkThread();

        if (!fragment.isAdded()) {
            return;
        }

        new BackgroundTask2(new RecordResultTask(this, error, updatedChat)).start();
    }
}
