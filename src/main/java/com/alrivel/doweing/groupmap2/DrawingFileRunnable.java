/*
 * Takes the exported drawing file and starts its upload through DrawingExporter with a
 * DrawingFileCallback. A null file counts as a failed export: the blocking dialog is closed, a
 * failure message is shown, and nothing is uploaded.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.widget.DialogHelper;

import java.io.File;

class DrawingFileRunnable implements Runnable {
    final CreateDrawingTask task;
    final File file;

    DrawingFileRunnable(CreateDrawingTask task, File file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void run() {
        if (file != null) {
            DrawingExporter.upload(task.fragment.requireContext(), file, new DrawingFileCallback(this));
        } else {
            task.fragment.dismissBlockingDialog();
            DialogHelper.showMessageDialog(task.fragment.requireContext(), task.fragment.getString(R.string.title_create_drawing), task.fragment.getString(R.string.msg_create_drawing_failed));
        }
    }
}
