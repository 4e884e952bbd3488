/*
 * Exports the fragment's drawing view to a file in the drawing export directory using three map
 * points. It then hands the file to DrawingFileRunnable on the UI thread, which starts the upload
 * chain that ends in DrawingUploadResultCallback.
 */
package com.alrivel.doweing.groupmap;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.challenge.Drawing;

import java.io.File;

class DrawingCreateRunnable implements Runnable {
    final GroupMapFragment fragment;
    /**
     * Later links in the chain read these points back through fileRunnable.createRunnable.
     */
    final GeoPoint point1, point2, point3;

    DrawingCreateRunnable(GroupMapFragment fr, GeoPoint p1, GeoPoint p2, GeoPoint p3) {
        fragment = fr;
        point1 = p1;
        point2 = p2;
        point3 = p3;
    }

    @Override
    public void run() {
        File f = fragment.drawerView.exportDrawing(fragment.requireContext(), Drawing.exportDir.getAbsolutePath(), point1, point2, point3);
        fragment.runOnUiThread(new DrawingFileRunnable(this, f));
    }
}
