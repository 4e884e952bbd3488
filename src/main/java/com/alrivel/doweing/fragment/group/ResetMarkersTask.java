/*
 * Returns every pin marker to the normal icon after a pin stop, re-rendering the shared pin view
 * for each marker and refreshing it so the map redraws it.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.MapMarker;

import java.util.Map;

class ResetMarkersTask implements Runnable {
    final TrackPlaybackTask task;

    ResetMarkersTask(TrackPlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (Map.Entry<MapMarker, Integer> m : task.player.markerIndex.entrySet()) {
            MapMarker mk2 = m.getKey();
            mk2.setIcon(BitmapDescriptor.fromBitmap(task.player.captureMarker(task.player.pinView)));
            mk2.refresh();
        }
    }
}
