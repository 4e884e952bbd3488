/*
 * Handles the server's answer to creating a drawing on the group preview map, reaching the
 * fragment through the file callback, its FileReadyRunnable and the PreviewDrawingTask. On success
 * it adds the drawing to the fragment's maps, pending changes and media panel. On either result it
 * closes the loading dialog and shows a message.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.ContentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.callback.ResultCallback;
import com.alrivel.doweing.drawing.item.DrawingItem;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;

class PreviewDrawingCreateCallback implements ResultCallback<Group3>{

    final PreviewDrawingFileCallback fileCallback;

    PreviewDrawingCreateCallback(PreviewDrawingFileCallback fileCallback) {
        this.fileCallback = fileCallback;
    }

    @Override
    public void onResult(ApiError apiError, Group3 group, Drawing data) {
        ThreadChecker.check();

        // Once the fragment is detached, requireContext and getString would throw, so the answer
        // is dropped.
        if(!fileCallback.runnable.task.fragment.isAdded()) return;

        if(apiError == null){
            // The drawing is added to the map and also queued in pendingChanges as a DrawingItem
            // built from it, both with the flag true. sortDrawings reorders them before the panel
            // is rebuilt.
            fileCallback.runnable.task.fragment.addDrawing(data, true);

            fileCallback.runnable.task.fragment.pendingChanges.add(DrawingItem.of(ContentItem.fromDrawing(data), true));
            fileCallback.runnable.task.fragment.sortDrawings();
            // The media panel is rebuilt from every content collection of the fragment, so it now
            // lists the new drawing.
            fileCallback.runnable.task.fragment.mediaPanel.refresh(fileCallback.runnable.task.fragment.selfProfile,
                    fileCallback.runnable.task.fragment.pins.values(),
                    fileCallback.runnable.task.fragment.drawings.values(),
                    fileCallback.runnable.task.fragment.routes.values(),
                    fileCallback.runnable.task.fragment.notes.values(),
                    fileCallback.runnable.task.fragment.members.values());
            // stateFlags becomes 1 before the action bar is redrawn.
            fileCallback.runnable.task.fragment.stateFlags = 1;
            fileCallback.runnable.task.fragment.updateActionBar();

            // The loading dialog closes before the message in both branches. The success message
            // goes through showErrorDialog with the create-drawing title.
            fileCallback.runnable.task.fragment.dismissLoadingDialog();
            DialogHelper.showErrorDialog(fileCallback.runnable.task.fragment.requireContext(),
                    fileCallback.runnable.task.fragment.getString(R.string.title_create_drawing),
                    fileCallback.runnable.task.fragment.getString(R.string.msg_create_drawing_success));
        }else {
            fileCallback.runnable.task.fragment.dismissLoadingDialog();
            DialogHelper.showResolvedDialog(fileCallback.runnable.task.fragment.requireContext(),
                    fileCallback.runnable.task.fragment.getString(R.string.msg_create_drawing_failed), apiError);
        }
    }
}
