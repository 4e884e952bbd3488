/*
 * Handles the outcome of producing a drawing file for a PreviewDrawingTask. A non-null file is
 * uploaded through DrawingExporter with a PreviewDrawingFileCallback that wraps this runnable. A
 * null file dismisses the loading dialog and shows a creation-failed message.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.widget.DialogHelper;

import java.io.File;

class FileReadyRunnable implements Runnable {

    final PreviewDrawingTask task;
    final File file;

    FileReadyRunnable(PreviewDrawingTask task, File file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void run() {
        if(file != null){
            DrawingExporter.uploadFile(task.fragment.requireContext(), file, new PreviewDrawingFileCallback(this));
        }else {
            task.fragment.dismissLoadingDialog();
            DialogHelper.showMessageDialog(task.fragment.requireContext(),
                    task.fragment.getString(R.string.title_create_drawing),
                    task.fragment.getString(R.string.msg_create_drawing_failed));
        }
    }
}
