/*
 * Follows the upload started by DrawingExporter.exportFile: progress values go to the fragment's
 * progress dialog, and a finished upload turns into a GroupApi.createDrawing request whose answer
 * goes to DrawingCreateListener. Both callbacks do nothing once the fragment is detached.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.R;
import com.alrivel.doweing.data.Callbacks;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;

import java.io.File;

class DrawingUploadListener implements Callbacks.FileCallback {

    final DrawingExportTask exportTask;

    DrawingUploadListener(DrawingExportTask exportTask) {
        this.exportTask = exportTask;
    }

    @Override
    public void onProgress(int progress) {
        if (!exportTask.task.fragment.isAdded()) {
            return;
        }
        // The progress dialog may be absent, in which case the progress value is dropped.
        if (exportTask.task.fragment.progressDialog != null) {
            exportTask.task.fragment.progressDialog.setProgress(progress);
        }
    }

    @Override
    public void onFileReady(ApiError apiError, File file, GroupMedia gm) {
        ThreadChecker.checkMainThread();
        if (!exportTask.task.fragment.isAdded()) {
            return;
        }

        if (apiError == null) {
            // The uploaded file name comes from the returned GroupMedia, and the points go in the
            // order A, C, B rather than the order they were stored.
            GroupApi.createDrawing(GroupMapFragment.currentGroup, gm.getFileName(), exportTask.task.pointA,
                    exportTask.task.pointC, exportTask.task.pointB, new DrawingCreateListener(this));
        } else {
            exportTask.task.fragment.hideProgress();
            DialogHelper.showResolvedDialog(exportTask.task.fragment.requireContext(),
                    exportTask.task.fragment.getString(R.string.msg_create_drawing_failed), apiError);
        }
    }
}
