/*
 * Picks a zoom level from the route's average speed, stores it in the owner, and animates the
 * camera to a point with the given bearing and the owner's tilt. PlaybackTask posts it only for
 * the first point, with bearing 0.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;

class MoveCameraToPoint implements Runnable {
    final PlaybackTask task;
    final GeoPoint point;
    final int bearing;

    MoveCameraToPoint(PlaybackTask task, GeoPoint point, int bearing) {
        this.task = task;
        this.point = point;
        this.bearing = bearing;
    }

    @Override
    public void run() {
        // Slower routes get a closer zoom: speed 5 gives 18, the default 20 gives 16, 40 gives 13.
        // Later steps read owner.zoom, so this choice carries over.
        if (task.owner.speed < 10) {
            task.owner.zoom = 18;
        } else if (task.owner.speed < 30) {
            task.owner.zoom = 16;
        } else {
            task.owner.zoom = 13;
        }

        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(point);
        builder.zoom(task.owner.zoom);
        builder.bearing(bearing);
        builder.tilt(task.owner.tilt);
        CameraPosition cameraPosition = builder.build();
        task.controller.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
}
