/*
 * Last callback of the drawing-creation chain that starts in DrawingCreateTask. Once
 * GroupApi.createDrawing answers, it either merges the new drawing into the fragment and shows a
 * completion message, or hides progress and shows a resolved error dialog. It reaches the fragment
 * through uploadListener, then exportTask, then task, so every step of the chain shares that one
 * GroupMapFragment.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.R;
import com.alrivel.doweing.data.Callbacks;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;

class DrawingCreateListener implements Callbacks.ResultCallback<Group> {

    final DrawingUploadListener uploadListener;

    DrawingCreateListener(DrawingUploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    @Override
    public void onDrawingCreated(ApiError error, Group group, Drawing drawing) {
        ThreadChecker.checkMainThread();
        // The request may finish after the fragment is detached; requireContext and getString
        // would then throw, so the result is dropped.
        if (!uploadListener.exportTask.task.fragment.isAdded()) {
            return;
        }
        if (error == null) {
            uploadListener.exportTask.task.fragment.addDrawing(drawing, true, true);
            // The media panel gets the filtered drawingList and routeList when showDrawings or
            // showRoutes is set, and otherwise every drawing and route in the maps.
            uploadListener.exportTask.task.fragment.mediaPanel.updateItems(
                    uploadListener.exportTask.task.fragment.groupInfo,
                    uploadListener.exportTask.task.fragment.pinsById.values(),
                    uploadListener.exportTask.task.fragment.showDrawings ? uploadListener.exportTask.task.fragment.drawingList : uploadListener.exportTask.task.fragment.drawings.values(),
                    uploadListener.exportTask.task.fragment.showRoutes ? uploadListener.exportTask.task.fragment.routeList : uploadListener.exportTask.task.fragment.routesById.values(),
                    uploadListener.exportTask.task.fragment.postsById.values(),
                    uploadListener.exportTask.task.fragment.membersById.values());
            // The chat panel is rebuilt as well, taking the whole maps instead of the filtered
            // lists.
            uploadListener.exportTask.task.fragment.chatPanel.refreshItems(
                    uploadListener.exportTask.task.fragment.membersById.values(),
                    uploadListener.exportTask.task.fragment.messagesById.values(),
                    uploadListener.exportTask.task.fragment.pinsById, uploadListener.exportTask.task.fragment.drawings,
                    uploadListener.exportTask.task.fragment.routesById,
                    uploadListener.exportTask.task.fragment.postsById);
            uploadListener.exportTask.task.fragment.actionMode = 1;
            uploadListener.exportTask.task.fragment.refreshPanels();
            // Progress is hidden only after both panels and refreshPanels have run with the new
            // drawing in place.
            uploadListener.exportTask.task.fragment.hideProgress();
            DialogHelper.showErrorDialog(uploadListener.exportTask.task.fragment.requireContext(),
                    uploadListener.exportTask.task.fragment.getString(R.string.title_create_drawing),
                    uploadListener.exportTask.task.fragment.getString(R.string.msg_create_drawing_success));
            return;
        }

        // Any non-null error ends here: the progress dialog is closed and the error is passed to
        // showResolvedDialog together with the failure message.
        uploadListener.exportTask.task.fragment.hideProgress();
        DialogHelper.showResolvedDialog(uploadListener.exportTask.task.fragment.requireContext(),
                uploadListener.exportTask.task.fragment.getString(R.string.msg_create_drawing_failed), error);
    }
}
