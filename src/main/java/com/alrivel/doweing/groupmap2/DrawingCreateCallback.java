/*
 * Last step of drawing creation: takes the answer to GroupApi.createDrawing and either updates the
 * fragment's panels or reports the failure. It reaches the fragment through DrawingFileCallback,
 * DrawingFileRunnable and CreateDrawingTask.
 */
package com.alrivel.doweing.groupmap2;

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
    public void onResult(ApiError error, Group3 source, Drawing drawing) {
        ThreadChecker.checkThread();

        GroupMapFragment fragment = fileCallback.runnable.task.fragment;
        // A result that arrives after the fragment is detached is dropped, since requireContext
        // and getString below need an attached fragment.
        if (!fragment.isAdded()) {
            return;
        }

        if (error == null) {
            fragment.addDrawing(drawing, true);
            // The drawing is added and reordered before the panels refresh, so both see it; the
            // media panel takes the ordered lists when showDrawings or showRoutes is set and the
            // raw map values otherwise.
            fragment.reorderDrawings();
            fragment.mediaPanel.update(fragment.currentGroup,
                    fragment.pins.values(),
                    fragment.showDrawings ? fragment.drawingList : fragment.drawings.values(),
                    fragment.showRoutes ? fragment.routeList : fragment.routes.values(),
                    fragment.mediaMap.values(), fragment.members.values());
            fragment.chatPanel.update(fragment.members.values(), fragment.chats.values(),
                    fragment.pins, fragment.drawings, fragment.routes, fragment.mediaMap);
            fragment.mapMode = 1;
            fragment.refreshActionBar();
            fragment.dismissBlockingDialog();
            DialogHelper.showSuccessDialog(fragment.requireContext(), fragment.getString(R.string.title_create_drawing), fragment.getString(R.string.msg_create_drawing_success));
        } else {
            fragment.dismissBlockingDialog();
            DialogHelper.showResolvedDialog(fragment.requireContext(), fragment.getString(R.string.msg_create_drawing_failed), error);
        }
    }
}
