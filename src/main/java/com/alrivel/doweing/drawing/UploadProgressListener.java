/*
 * Receives upload progress and completion for the saved sketch file. Progress goes into the
 * fragment's loading dialog, if one is still open. On a successful upload it registers the drawing
 * through GroupApi.createDrawing, with UploadResultHandler handling the reply. Upload errors go to
 * showCreateFailure.
 */
package com.alrivel.doweing.drawing;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.util.ThreadChecker;

import java.io.File;

class UploadProgressListener implements FileCallback {
    final FileReadyRunnable fileReadyRunnable;

    UploadProgressListener(FileReadyRunnable fileReadyRunnable) {
        this.fileReadyRunnable = fileReadyRunnable;
    }

    @Override
    public void onProgress(int progress) {
        // Progress may arrive after the fragment is detached; updates are then dropped.
        if (!fileReadyRunnable.saveTask.fragment.isAdded()) {
            return;
        }
        if (fileReadyRunnable.saveTask.fragment.loadingDialog != null)
            fileReadyRunnable.saveTask.fragment.loadingDialog.setPercent(progress);
    }

    @Override
    public void onUploaded(ApiError apiError, File file, GroupMedia groupMedia) {
        ThreadChecker.check();
        if (!fileReadyRunnable.saveTask.fragment.isAdded()) return;

        if (apiError == null) {
            // The corners are passed in top-left, top-right, bottom-left order, which differs from
            // the SaveDrawingTask constructor's order.
            GroupApi.createDrawing(fileReadyRunnable.saveTask.fragment.session, groupMedia.getFileName(),
                    fileReadyRunnable.saveTask.topLeft,
                    fileReadyRunnable.saveTask.topRight,
                    fileReadyRunnable.saveTask.bottomLeft,
                    new UploadResultHandler(this));
        } else {
            fileReadyRunnable.saveTask.fragment.showCreateFailure(apiError);
        }
    }
}
