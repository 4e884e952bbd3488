/*
 * At the end of playback, animates the camera to the route bounds that drawRoute computed, padded
 * from the map view's current size.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.CameraUpdateFactory;

class FitRouteBounds implements Runnable {
    final PlaybackTask task;

    FitRouteBounds(PlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        int mapWidth = task.mapView.getWidth();
        int mapHeight = task.mapView.getHeight();
        // Padding is a fifth of the shorter side: a 1080 by 1920 view gives 216.
        int padding = mapWidth > mapHeight ? mapHeight / 5 : mapWidth / 5;
        task.controller.animateCamera(CameraUpdateFactory.newLatLngBounds(task.pinFilter, padding));
    }
}
