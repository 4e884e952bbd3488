/*
 * Exports the drawer view's drawing, anchored on three geo points, into the drawing export
 * directory, then hands the resulting file to a DrawingFileRunnable through runOnMainThread. This
 * starts the chain that uploads the file and then creates the drawing.
 */
package com.alrivel.doweing.groupmap2;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.challenge.Drawing;

import java.io.File;

class CreateDrawingTask implements Runnable {
    final GroupMapFragment fragment;
    final GeoPoint pointA;
    final GeoPoint pointB;
    final GeoPoint pointC;

    CreateDrawingTask(GroupMapFragment fragment, GeoPoint pointA, GeoPoint pointB, GeoPoint pointC) {
        this.fragment = fragment;
        this.pointA = pointA;
        this.pointB = pointB;
        this.pointC = pointC;
    }

    @Override
    public void run() {
        File file = fragment.drawerView.export(fragment.requireContext(), Drawing.exportDirectory.getAbsolutePath(), pointA, pointB, pointC);
        fragment.runOnMainThread(new DrawingFileRunnable(this, file));
    }
}
