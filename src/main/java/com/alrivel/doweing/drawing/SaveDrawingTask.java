/*
 * Runs on the background thread started by saveDrawing. It renders the overlay into a file under
 * Drawing.DRAWING_DIR, tagged with the three corner geo points, then posts FileReadyRunnable to
 * the UI thread. The corners are kept for the later createDrawing request.
 */
package com.alrivel.doweing.drawing;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.challenge.Drawing;

import java.io.File;

class SaveDrawingTask implements Runnable {
    final CreateDrawingFragment fragment;
    final GeoPoint topLeft;
    final GeoPoint bottomLeft;
    final GeoPoint topRight;

    SaveDrawingTask(CreateDrawingFragment createDrawingFragment, GeoPoint topLeft, GeoPoint bottomLeft, GeoPoint topRight) {
        this.fragment = createDrawingFragment;
        this.topLeft = topLeft;
        this.bottomLeft = bottomLeft;
        this.topRight = topRight;
    }

    @Override
    public void run() {
        String path = Drawing.DRAWING_DIR.getAbsolutePath();
        File file = fragment.drawerView.saveToFile(fragment.requireContext(), path, topLeft, bottomLeft, topRight);
        fragment.runOnUiThread(new FileReadyRunnable(this, file));
    }
}
