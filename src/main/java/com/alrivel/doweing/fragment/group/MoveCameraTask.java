/*
 * Moves the camera without animation to one route point with the player's zoom and tilt and the
 * given bearing; it is posted for each ordinary non-pin point.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;

class MoveCameraTask implements Runnable {
    final TrackPlaybackTask task;
    final GeoPoint point;
    final float bearing;

    MoveCameraTask(TrackPlaybackTask task, GeoPoint point, float bearing) {
        this.task = task;
        this.point = point;
        this.bearing = bearing;
    }

    @Override
    public void run() {
        CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder();
        builder.setTarget(point);
        // Zoom and tilt are read when this runs on the main thread, so a tilt changed by the angle
        // button applies at the next point.
        builder.setZoom(task.player.zoomLevel);
        builder.setBearing(bearing);
        builder.setTilt(task.player.viewAngle);
        CameraPosition cameraPosition2 = builder.build();
        task.controller.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition2));
    }
}
