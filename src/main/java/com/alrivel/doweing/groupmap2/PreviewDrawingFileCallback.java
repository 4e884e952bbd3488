/*
 * Follows the file step for an exported drawing. Progress goes to the fragment's loading dialog. A
 * good result asks GroupApi to create the drawing from the returned file name and the task's three
 * points, answered by PreviewDrawingCreateCallback.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;

import java.io.File;

class PreviewDrawingFileCallback implements FileCallback {

    final FileReadyRunnable runnable;

    PreviewDrawingFileCallback(FileReadyRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onProgress(int progress) {
        // Progress after the fragment is detached is ignored. With no loading dialog nothing is
        // shown.
        if(!runnable.task.fragment.isAdded()) return;

        if(runnable.task.fragment.loadingDialog != null){
            runnable.task.fragment.loadingDialog.setProgress(progress);
        }
    }

    @Override
    public void onResult(ApiError apiError, File file, GroupMedia groupMedia) {
        ThreadChecker.check();

        if(!runnable.task.fragment.isAdded()) return;

        if(apiError == null){
            // The points are passed in the order A, C, B. The new callback keeps this one, so the
            // next step reaches the same task and fragment.
            GroupApi.createDrawing(runnable.task.fragment.group, groupMedia.getFileName(), runnable.task.pointA, runnable.task.pointC, runnable.task.pointB, new PreviewDrawingCreateCallback(this));
        }else {
            // On failure the chain ends here: the loading dialog closes and the error is shown
            // with the failed-creation message.
            runnable.task.fragment.dismissLoadingDialog();
            DialogHelper.showResolvedDialog(runnable.task.fragment.requireContext(),
                    runnable.task.fragment.getString(R.string.msg_create_drawing_failed), apiError);
        }
    }
}
