package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.callback.ResultCallback;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;

/**
 * Last step of drawing creation: adds the new drawing, redraws the map, switches the display mode
 * and closes the progress with a result dialog.
 */
class DrawingCreateCallback implements ResultCallback<Group3> {
    final DrawingFileCallback fileCallback;

    DrawingCreateCallback(DrawingFileCallback fileCallback) {
        this.fileCallback = fileCallback;
    }

    @Override
    public void onResult(ApiError error, Group3 group, Drawing drawing) {
        ThreadChecker.checkThread();
        // Everything below touches the fragment's views and context, so skip it once the fragment
        // is detached.
        if(!fileCallback.processTask.task.fragment.isAdded()) return;

        if(error == null) {
            fileCallback.processTask.task.fragment.addDrawing(drawing, true, true);

            // While pins or drawings are filtered, the map is redrawn from the visible subsets
            // instead of all items, so the current filter is kept.
            fileCallback.processTask.task.fragment
                    .mapController
                    .update(
                            fileCallback.processTask.task.fragment.mapState,
                            fileCallback.processTask.task.fragment.groupItems.values(),
                            (fileCallback.processTask.task.fragment.pinsFiltered) ? fileCallback.processTask.task.fragment.visiblePins : fileCallback.processTask.task.fragment.pinItems.values(),
                            (fileCallback.processTask.task.fragment.drawingsFiltered) ? fileCallback.processTask.task.fragment.visibleDrawings : fileCallback.processTask.task.fragment.drawingItems.values(),
                            fileCallback.processTask.task.fragment.memberItems.values(),
                            fileCallback.processTask.task.fragment.routeItems.values()
                    );

            // The mode is set before applyDisplayMode is called.
            fileCallback.processTask.task.fragment.displayMode = 1;
            fileCallback.processTask.task.fragment.applyDisplayMode();

            fileCallback.processTask.task.fragment.dismissProgress();
            DialogHelper.showErrorDialog(
                    fileCallback.processTask.task.fragment.requireContext(),
                    fileCallback.processTask.task.fragment.getString(R.string.title_create_drawing),
                    fileCallback.processTask.task.fragment.getString(R.string.msg_create_drawing_success)
            );
        } else {
            // As on upload failure, the progress is dismissed before the resolved error dialog.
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
