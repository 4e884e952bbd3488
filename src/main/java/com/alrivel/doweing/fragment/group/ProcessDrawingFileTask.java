/*
 * Runs the step after rendering: it uploads the rendered drawing file through DrawingExporter with
 * a DrawingFileCallback, or reports failure when rendering produced no file.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.widget.DialogHelper;

import java.io.File;

class ProcessDrawingFileTask implements Runnable {
    final File file;

    final CreateDrawingTask task;

    ProcessDrawingFileTask(CreateDrawingTask task, File drawingFile) {
        this.task = task;
        this.file = drawingFile;
    }

    @Override
    public void run() {
        // A null file means rendering failed, so the progress dialog is closed, a failure message
        // is shown, and no upload starts.
        if(file != null) {
            DrawingExporter
                    .upload(
                            task.fragment.requireContext(),
                            file,
                            new DrawingFileCallback(this)
                    );
        } else {
            task.fragment.dismissProgress();

            DialogHelper.showMessageDialog(
                    task.fragment.requireContext(),
                    task.fragment.getString(R.string.title_create_drawing),
                    task.fragment.getString(R.string.msg_create_drawing_failed)
            );
        }
    }
}
