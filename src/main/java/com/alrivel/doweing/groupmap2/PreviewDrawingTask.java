/*
 * Exports the fragment's drawing to a file in the drawings directory, placed by three map points.
 * It then hands the file to the UI thread in a FileReadyRunnable. The points stay on the task for
 * the later createDrawing call.
 */
package com.alrivel.doweing.groupmap2;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.challenge.Drawing;

import java.io.File;

class PreviewDrawingTask implements Runnable {

    final GroupPreviewFragment fragment;

    final GeoPoint pointA;
    final GeoPoint pointB;
    final GeoPoint pointC;

    PreviewDrawingTask(GroupPreviewFragment fragment, GeoPoint pointA, GeoPoint pointB, GeoPoint pointC) {
        this.fragment = fragment;
        this.pointA = pointA;
        this.pointB = pointB;
        this.pointC = pointC;
    }

    @Override
    public void run() {
        // exportFile takes the points in the order A, B, C, unlike createDrawing's A, C, B.
        File file = fragment.drawerView.exportFile(fragment.requireContext(), Drawing.directory.getAbsolutePath(), pointA, pointB, pointC);
        fragment.runOnUiThread(new FileReadyRunnable(PreviewDrawingTask.this, file));
    }
}
