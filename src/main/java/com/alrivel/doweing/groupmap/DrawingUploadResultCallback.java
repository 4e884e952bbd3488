/*
 * Handles the server result of registering a drawing and ends the create-drawing chain. On success
 * it adds the drawing to the fragment, refreshes the media and chat panels from the fragment's
 * collections and updates the action bar. It then closes the progress dialog and shows a success
 * message; on error it closes the dialog and shows the resolved error.
 */
package com.alrivel.doweing.groupmap;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.callback.ResultCallback;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;

class DrawingUploadResultCallback implements ResultCallback<Group3> {
    final DrawingUploadCallback uploadCallback;

    DrawingUploadResultCallback(DrawingUploadCallback fc) {
        uploadCallback = fc;
    }

    @Override
    public void onResult(ApiError apiError, Group3 group, Drawing drawing) {
        ThreadChecker.checkMainThread();
        // A result that arrives after the fragment is detached is dropped, and the progress dialog
        // is left as it is.
        if (!uploadCallback.fileRunnable.createRunnable.fragment.isAdded()) {
            return;
        }
        if (apiError == null) {
            uploadCallback.fileRunnable.createRunnable.fragment.addDrawing(drawing, true, true);
            // The media panel's drawing list is drawingList when challengeSorted is set and the
            // drawingMap values otherwise. Routes work the same way, using routeList when
            // filterRoutes is set and the routeMap values otherwise.
            uploadCallback.fileRunnable.createRunnable.fragment.mediaPanel.setData(uploadCallback.fileRunnable.createRunnable.fragment.groupInfo,
                    uploadCallback.fileRunnable.createRunnable.fragment.pinMap.values(),
                    uploadCallback.fileRunnable.createRunnable.fragment.challengeSorted ? uploadCallback.fileRunnable.createRunnable.fragment.drawingList : uploadCallback.fileRunnable.createRunnable.fragment.drawingMap.values(),
                    uploadCallback.fileRunnable.createRunnable.fragment.filterRoutes ? uploadCallback.fileRunnable.createRunnable.fragment.routeList : uploadCallback.fileRunnable.createRunnable.fragment.routeMap.values(),
                    uploadCallback.fileRunnable.createRunnable.fragment.postsById.values(), uploadCallback.fileRunnable.createRunnable.fragment.challengeMap.values(), uploadCallback.fileRunnable.createRunnable.fragment.memberMap.values());
            // The chat panel gets the pin, drawing, route and post maps themselves, so it sees the
            // drawing that addDrawing just added.
            uploadCallback.fileRunnable.createRunnable.fragment.chatPanel.setItems(uploadCallback.fileRunnable.createRunnable.fragment.memberMap.values(),
                    uploadCallback.fileRunnable.createRunnable.fragment.chatMap.values(), uploadCallback.fileRunnable.createRunnable.fragment.pinMap,
                    uploadCallback.fileRunnable.createRunnable.fragment.drawingMap, uploadCallback.fileRunnable.createRunnable.fragment.routeMap,
                    uploadCallback.fileRunnable.createRunnable.fragment.postsById);
            // The mode, the action bar and the progress dialog change only after both panels are
            // refreshed, and the success message comes last.
            uploadCallback.fileRunnable.createRunnable.fragment.modeFlags = 1;
            uploadCallback.fileRunnable.createRunnable.fragment.updateActionBar();
            uploadCallback.fileRunnable.createRunnable.fragment.hideProgressDialog();
            DialogHelper.showMessageDialog(uploadCallback.fileRunnable.createRunnable.fragment.requireContext(), uploadCallback.fileRunnable.createRunnable.fragment.getString(R.string.title_create_drawing), uploadCallback.fileRunnable.createRunnable.fragment.getString(R.string.msg_create_drawing_success));
        } else {
            // On error the drawing is not added and neither panel is refreshed.
            uploadCallback.fileRunnable.createRunnable.fragment.hideProgressDialog();
            DialogHelper.showResolvedDialog(uploadCallback.fileRunnable.createRunnable.fragment.requireContext(), uploadCallback.fileRunnable.createRunnable.fragment.getString(R.string.msg_create_drawing_failed), apiError);
        }
    }
}
