/*
 * Moves the camera at once, without animation, to center on the current playback point, keeping
 * the owner's zoom and tilt; unlike MoveCameraToPoint it passes no bearing.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;

class MoveMarker implements Runnable {
    final PlaybackTask task;
    final GeoPoint point;

    MoveMarker(PlaybackTask task, GeoPoint point) {
        this.task = task;
        this.point = point;
    }

    @Override
    public void run() {
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(point);
        // owner.zoom is refreshed from the live camera by UpdateZoom before each point, so a zoom
        // the user set during a pause is kept.
        builder.zoom(task.owner.zoom);
        builder.tilt(task.owner.tilt);
        CameraPosition cameraPosition = builder.build();
        task.controller.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
}
