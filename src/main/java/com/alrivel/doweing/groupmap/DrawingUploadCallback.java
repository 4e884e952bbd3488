/*
 * Follows the drawing file upload: it feeds progress into the fragment's progress dialog and, on
 * success, registers the uploaded file as a drawing with GroupApi.createDrawing. Registration
 * reports to DrawingUploadResultCallback, and an upload error ends the chain with a dialog.
 */
package com.alrivel.doweing.groupmap;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;

import java.io.File;

class DrawingUploadCallback implements FileCallback {
    final DrawingFileRunnable fileRunnable;

    DrawingUploadCallback(DrawingFileRunnable dr) {
        fileRunnable = dr;
    }

    @Override
    public void onProgress(int percentage) {
        // Progress can arrive after the fragment is detached, and such updates are dropped;
        // updates that come while no progress dialog exists are dropped too.
        if (!fileRunnable.createRunnable.fragment.isAdded()) {
            return;
        }
        if (fileRunnable.createRunnable.fragment.progressDialog != null) {
            fileRunnable.createRunnable.fragment.progressDialog.setProgress(percentage);
        }
    }

    @Override
    public void onUploadComplete(ApiError apiError, File f, GroupMedia media) {
        ThreadChecker.checkMainThread();
        if (!fileRunnable.createRunnable.fragment.isAdded()) {
            return;
        }
        // On success, createDrawing gets the uploaded media's file name rather than the local
        // file, and the progress dialog stays open until DrawingUploadResultCallback closes it.
        if (apiError == null) {
            GroupApi.createDrawing(fileRunnable.createRunnable.fragment.currentGroup, media.getFileName(), fileRunnable.createRunnable.point1, fileRunnable.createRunnable.point3, fileRunnable.createRunnable.point2, new DrawingUploadResultCallback(this));
        } else {
            // On an upload error the dialog is closed and the error is shown with the failure
            // message, so no drawing is registered.
            fileRunnable.createRunnable.fragment.hideProgressDialog();
            DialogHelper.showResolvedDialog(fileRunnable.createRunnable.fragment.requireContext(), fileRunnable.createRunnable.fragment.getString(R.string.msg_create_drawing_failed), apiError);
        }
    }
}
