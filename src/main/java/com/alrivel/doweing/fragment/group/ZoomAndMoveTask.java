/*
 * Picks a zoom from the player's speed value and animates the camera to a route point with it;
 * playback uses it for a route's first point and for the first point after a gap.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;

class ZoomAndMoveTask implements Runnable {
    final TrackPlaybackTask task;
    final GeoPoint point;
    final float bearing;

    ZoomAndMoveTask(TrackPlaybackTask task, GeoPoint point, float bearing) {
        this.task = task;
        this.point = point;
        this.bearing = bearing;
    }

    @Override
    public void run() {
        // Below 10 gives zoom 18, from 10 to below 30 gives 16, and anything higher gives 13; e.g.
        // the default 20 gives 16.
        if (task.player.speedKmh < 10) {
            task.player.zoomLevel = 18;
        } else {
            if (task.player.speedKmh < 30) {
                task.player.zoomLevel = 16;
            } else {
                task.player.zoomLevel = 13;
            }
        }

        CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder();
        builder.setTarget(point);
        builder.setZoom(task.player.zoomLevel);
        builder.setBearing(bearing);
        builder.setTilt(task.player.viewAngle);
        CameraPosition cameraPosition = builder.build();
        task.controller.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
}
