/*
 * Filters the marker list in place, then posts a ClusterPinsDoneRunnable through the fragment's
 * blinkHandler, which puts this same list on the layer.
 */
package com.alrivel.doweing.groupmap2;

import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.ThreadChecker.Logger;

import java.util.ArrayList;

class ClusterPinsTask implements Runnable {
    final GroupMapFragment fragment;
    final ArrayList<MapMarker> markers;
    final ArrayList<Long> pinIds;
    final PinFilter filter;
    final MarkerLayer layer;
    final boolean clustered;

    ClusterPinsTask(GroupMapFragment fragment, ArrayList<MapMarker> markers, ArrayList<Long> pinIds, PinFilter filter, MarkerLayer layer, boolean clustered) {
        this.fragment = fragment;
        this.markers = markers;
        this.pinIds = pinIds;
        this.filter = filter;
        this.layer = layer;
        this.clustered = clustered;
    }

    @Override
    public void run() {
        Logger logger = ThreadChecker.startTimer();

        Thread thread = Thread.currentThread();
        String message = "pinsCluster stop";
        // The interrupt flag is checked before each marker; once it is set, the task logs and
        // returns without posting, so the layer is not touched.
        for (int i = 0; i < markers.size(); i++) {
            if (thread.isInterrupted()) {
                logger.log(GroupMapFragment.TAG, message);
                return;
            }
            MapMarker marker = markers.get(i);
            // Markers of pins not in pinIds are dropped when the filter rejects their position
            if (!pinIds.contains(marker.getPin().getId())) {
                // A null filter removes nothing.
                if (filter != null && !filter.accepts(marker.getPosition())) {
                    markers.remove(i);
                    // Stepping i back keeps the index on the element that slid into the removed
                    // slot: with [a, b, c] and b removed at i = 1, i becomes 0, the loop raises it
                    // to 1, and c is checked next.
                    i--;
                }
            }
        }

        message = "pinsCluster process";
        fragment.blinkHandler.post(new ClusterPinsDoneRunnable(this));

        logger.log(GroupMapFragment.TAG, message);
    }
}
