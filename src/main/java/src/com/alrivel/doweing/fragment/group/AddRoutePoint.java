/*
 * Grows the playback route line by one point, then hands the owner's whole point list to the
 * polyline so it redraws everything drawn so far.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.GeoPoint;

class AddRoutePoint implements Runnable {
    final PlaybackTask task;
    final GeoPoint point;

    AddRoutePoint(PlaybackTask task, GeoPoint point) {
        this.task = task;
        this.point = point;
    }

    @Override
    public void run() {
        // Null after drawRoute or a route break resets it, so a fresh polyline is created from the
        // task's options.
        if (task.owner.routeOverlay == null) {
            task.owner.routeOverlay = task.controller.addPolyline(task.polylineOptions);
        }
        task.owner.routePoints.add(point);
        task.owner.routeOverlay.setPoints(task.owner.routePoints);
    }
}
