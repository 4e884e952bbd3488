/*
 * Locks the map for playback: if the player has a map, scroll, zoom and rotate gestures are turned
 * off, and the tap listener is replaced with one that returns true for every marker, so pin taps
 * made during a pause stop opening popups.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.model.MapMarker;

class GesturesResumeTask implements Runnable {
    final TrackPlaybackTask task;

    GesturesResumeTask(TrackPlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.player.map != null) {
            MapSettings settings = task.player.map.getSettings();
            settings.setScrollEnabled(false);
            settings.setZoomEnabled(false);
            settings.setRotateEnabled(false);
        }

        task.controller.setOnMapTapListener(new MapController.OnMapTapListener() {
            @Override
            public boolean onMarkerClick(MapMarker marker) {
                return true;
            }
        });
    }
}
