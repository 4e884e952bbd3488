/*
 * Renders a drawing defined by three map points into a file under Drawing.drawingDir. It then
 * hands that file to ProcessDrawingFileTask on the UI thread, which uploads it.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.challenge.Drawing;

import java.io.File;

class CreateDrawingTask implements Runnable {
    final GeoPoint p1;
    final GeoPoint p2;
    final GeoPoint p3;

    final GroupMapFragment fragment;

    CreateDrawingTask(GroupMapFragment fragment, GeoPoint p1, GeoPoint p2, GeoPoint p3) {
        this.fragment = fragment;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    @Override
    public void run() {
        // render may return null; ProcessDrawingFileTask treats a null file as a failed drawing.
        File drawingFile = fragment.drawerView
                .render(
                        fragment.requireContext(),
                        Drawing.drawingDir.getAbsolutePath(),
                        p1,
                        p2,
                        p3
                );

        fragment.runOnUiThread(new ProcessDrawingFileTask(this, drawingFile));
    }
}
