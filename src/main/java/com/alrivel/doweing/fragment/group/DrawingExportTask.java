package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.widget.DialogHelper;

import java.io.File;

/**
 * UI-thread step. It uploads the rendered file, or for a null file hides the progress and shows
 * the failure dialog while the screen is still attached.
 */
class DrawingExportTask implements Runnable {

    final DrawingCreateTask task;
    final File file;

    DrawingExportTask(DrawingCreateTask task, File file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void run() {
        // The progress stays up, and the upload listeners take over hiding it.
        if (file != null) {
            DrawingExporter.exportFile(task.fragment.requireContext(), file, new DrawingUploadListener(this));
            return;
        }

        task.fragment.hideProgress();
        if (!task.fragment.isAdded()) return;
        DialogHelper.showMessageDialog(task.fragment.requireContext(),
                task.fragment.getString(R.string.title_create_drawing),
                task.fragment.getString(R.string.msg_create_drawing_failed));
    }
}
