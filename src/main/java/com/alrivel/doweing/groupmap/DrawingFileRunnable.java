/*
 * On the UI thread, takes the exported drawing file and either reports a failed export or starts
 * its upload with DrawingUploadCallback.
 */
package com.alrivel.doweing.groupmap;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.widget.DialogHelper;

import java.io.File;

class DrawingFileRunnable implements Runnable {
    final DrawingCreateRunnable createRunnable;
    final File file;

    DrawingFileRunnable(DrawingCreateRunnable dr, File f) {
        createRunnable = dr;
        file = f;
    }

    @Override
    public void run() {
        // A null file means the export produced nothing, so the progress dialog is closed, an
        // error dialog is shown and no upload starts.
        if (file == null) {
            createRunnable.fragment.hideProgressDialog();
            DialogHelper.showErrorDialog(createRunnable.fragment.requireContext(), createRunnable.fragment.getString(R.string.title_create_drawing), createRunnable.fragment.getString(R.string.msg_create_drawing_failed));
            return;
        }

        // Upload progress and the result both arrive at DrawingUploadCallback, which reaches the
        // fragment and points back through this runnable.
        DrawingExporter.uploadFile(createRunnable.fragment.requireContext(), file, new DrawingUploadCallback(this));
    }
}
