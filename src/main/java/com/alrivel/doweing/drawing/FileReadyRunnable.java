/*
 * Runs on the UI thread after SaveDrawingTask has tried to write the sketch. A non-null file
 * starts the upload, with UploadProgressListener reporting progress and the result. A null file
 * means the save failed, so the loading dialog is closed and a failure message is shown.
 */
package com.alrivel.doweing.drawing;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.widget.DialogHelper;

import java.io.File;

class FileReadyRunnable implements Runnable {
    final SaveDrawingTask saveTask;
    final File file;

    FileReadyRunnable(SaveDrawingTask saveDrawingTask, File file) {
        this.saveTask = saveDrawingTask;
        this.file = file;
    }

    @Override
    public void run() {
        if (file != null) {
            DrawingExporter.upload(saveTask.fragment.requireContext(), file, new UploadProgressListener(this));
        } else {
            saveTask.fragment.dismissLoading();
            DialogHelper.showMessageDialog(saveTask.fragment.requireContext(),
                    saveTask.fragment.getString(R.string.title_create_drawing),
                    saveTask.fragment.getString(R.string.msg_create_drawing_failed));
        }
    }
}
