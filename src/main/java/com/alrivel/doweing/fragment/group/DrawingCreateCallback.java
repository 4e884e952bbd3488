/*
 * Handles the result of GroupApi.createDrawing, the last step of creating a drawing, and reaches
 * the fragment through DrawingFileCallback, ProcessDrawingFileTask and CreateDrawingTask. On
 * success it adds the drawing, refills the media panel, switches the action mode and refreshes the
 * panels before closing the progress dialog. On failure it closes the progress dialog and shows
 * the resolved error.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.callback.ResultCallback;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;

class DrawingCreateCallback implements ResultCallback<Group3> {
    final DrawingFileCallback fileCallback;

    DrawingCreateCallback(DrawingFileCallback fileCallback) {
        this.fileCallback = fileCallback;
    }

    @Override
    public void onResult(ApiError error, Group3 group, Drawing drawing) {
        ThreadChecker.checkThread();
        // If the fragment was detached while the request ran, nothing is touched, since
        // requireContext on a detached fragment throws.
        if(!fileCallback.processTask.task.fragment.isAdded()) return;

        if(error == null) {
            fileCallback.processTask.task.fragment.addDrawing(drawing, true, true);

            // While drawings or routes are filtered, the media panel is refilled from the filtered
            // lists instead of all items, so the current filter is kept.
            fileCallback.processTask.task.fragment
                    .mediaPanel
                    .update(
                            fileCallback.processTask.task.fragment.groupInfo,
                            fileCallback.processTask.task.fragment.pinsById.values(),
                            (fileCallback.processTask.task.fragment.showDrawings) ? fileCallback.processTask.task.fragment.drawingList : fileCallback.processTask.task.fragment.drawings.values(),
                            (fileCallback.processTask.task.fragment.showRoutes) ? fileCallback.processTask.task.fragment.routeList : fileCallback.processTask.task.fragment.routesById.values(),
                            fileCallback.processTask.task.fragment.postsById.values(),
                            fileCallback.processTask.task.fragment.membersById.values()
                    );

            // The mode is set before refreshPanels is called.
            fileCallback.processTask.task.fragment.actionMode = 1;
            fileCallback.processTask.task.fragment.refreshPanels();

            fileCallback.processTask.task.fragment.dismissProgress();
            // The success path also closes the progress dialog first, only after the panels are
            // updated.
            DialogHelper.showErrorDialog(
                    fileCallback.processTask.task.fragment.requireContext(),
                    fileCallback.processTask.task.fragment.getString(R.string.title_create_drawing),
                    fileCallback.processTask.task.fragment.getString(R.string.msg_create_drawing_success)
            );
        } else {
            // Failure leaves the fragment's drawings and panels unchanged.
            fileCallback.processTask.task.fragment.dismissProgress();
            DialogHelper
                    .showResolvedDialog(
                            fileCallback.processTask.task.fragment.requireContext(),
                            fileCallback.processTask.task.fragment.getString(R.string.msg_create_drawing_failed),
                            error
                    );
        }
    }
}
