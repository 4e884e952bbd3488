/*
 * Renders the fragment's drawer view into an image file under Drawing.directory using three geo
 * points. It then hands the file to DrawingExportTask through runOnUiThread for upload.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.challenge.Drawing;

import android.content.Context;

import java.io.File;

class DrawingCreateTask implements Runnable {

    final GroupMapFragment fragment;
    final GeoPoint pointA;
    final GeoPoint pointB;
    final GeoPoint pointC;

    DrawingCreateTask(GroupMapFragment fragment, GeoPoint pointA, GeoPoint pointB, GeoPoint pointC) {
        this.fragment = fragment;
        this.pointA = pointA;
        this.pointB = pointB;
        this.pointC = pointC;
    }

    @Override
    public void run() {
        // A detached fragment has no context, so rendering is skipped and a null file is passed
        // on, which DrawingExportTask turns into the failure dialog.
        Context context = fragment.getContext();
        File file = context == null ? null : fragment.drawerView.renderToFile(context,
                Drawing.directory.getAbsolutePath(), pointA, pointB, pointC);
        fragment.runOnUiThread(new DrawingExportTask(this, file));
    }
}
