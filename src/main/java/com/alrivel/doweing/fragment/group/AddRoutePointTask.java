/*
 * Extends the playing route's polyline by one point on the main thread, creating the overlay from
 * the task's options when a route start or gap has left it null.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.GeoPoint;

class AddRoutePointTask implements Runnable {
    final TrackPlaybackTask task;
    final GeoPoint point;

    AddRoutePointTask(TrackPlaybackTask task, GeoPoint point) {
        this.task = task;
        this.point = point;
    }

    @Override
    public void run() {
        if (task.player.routeOverlay == null) {
            task.player.routeOverlay = task.controller.addPolyline(task.polyline);
        }

        task.player.routePoints.add(point);
        task.player.routeOverlay.setPoints(task.player.routePoints);
    }
}
