/*
 * Tracks the upload of a rendered drawing file. Once the upload finishes, it asks GroupApi to
 * create the drawing from the file's URL and the three points held by CreateDrawingTask, with the
 * result going to DrawingCreateCallback. Progress updates go to the fragment's progress dialog. An
 * upload error closes that dialog and shows the resolved error.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;

import java.io.File;

class DrawingFileCallback implements FileCallback {
    final ProcessDrawingFileTask processTask;

    DrawingFileCallback(ProcessDrawingFileTask processTask) {
        this.processTask = processTask;
    }

    @Override
    public void onProgress(int progress) {
        // Progress is ignored once the fragment is detached, or when it has no progress dialog.
        if(!processTask.task.fragment.isAdded()) return;

        if(processTask.task.fragment.progressDialog != null) {
            processTask.task.fragment.progressDialog.setProgress(progress);
        }
    }

    @Override
    public void onUploaded(ApiError error, File file, GroupMedia media) {
        ThreadChecker.checkThread();
        // A detached fragment ends the chain here, so no drawing is created for the uploaded file.
        if(!processTask.task.fragment.isAdded()) return;

        if(error == null) {
            GroupApi
                    .createDrawing(
                            processTask.task.fragment.currentGroup,
                            media.getUrl(),
                            processTask.task.p1,
                            processTask.task.p3,
                            processTask.task.p2,
                            new DrawingCreateCallback(this)
                    );
        } else {
            processTask.task.fragment.dismissProgress();

            DialogHelper
                    .showResolvedDialog(
                            processTask.task.fragment.requireContext(),
                            processTask.task.fragment.getString(R.string.msg_create_drawing_failed),
                            error
                    );
        }
    }
}
