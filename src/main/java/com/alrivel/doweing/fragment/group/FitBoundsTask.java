/*
 * Animates the camera to the whole route bounds, padded by a fifth of the map's shorter side; e.g.
 * a 1080 by 1920 view gives 216 pixels.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.CameraUpdateFactory;

class FitBoundsTask implements Runnable {
    final TrackPlaybackTask task;

    FitBoundsTask(TrackPlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        int width = task.mapView.getWidth();
        int height = task.mapView.getHeight();
        int padding = (width > height) ? height / 5 : width / 5;
        task.controller.animateCamera(CameraUpdateFactory.newLatLngBounds(task.bounds, padding));
    }
}
