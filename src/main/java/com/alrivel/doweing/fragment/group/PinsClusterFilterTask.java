/*
 * Filters a list of map markers in place, then posts PinsClusterPostTask on the fragment's
 * blinkHandler, which redraws the layer from the same list. With a null filter nothing is removed.
 * The loop checks for interruption on every pass and returns without posting, so a stopped run
 * leaves the layer as it was.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.util.ThreadChecker;

import java.util.ArrayList;

class PinsClusterFilterTask implements Runnable {

    final GroupMapFragment fragment;
    final ArrayList pins;
    final ArrayList allowedIds;
    final PinFilter filter;
    final MarkerLayer layer;
    final boolean clustered;

    PinsClusterFilterTask(GroupMapFragment fragment, ArrayList pins, ArrayList allowedIds, PinFilter filter,
            MarkerLayer layer, boolean clustered) {
        this.fragment = fragment;
        this.pins = pins;
        this.allowedIds = allowedIds;
        this.filter = filter;
        this.layer = layer;
        this.clustered = clustered;
    }

    @Override
    public void run() {
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        Thread thread = Thread.currentThread();
        for (int i = 0; i < pins.size(); i++) {
            if (thread.isInterrupted()) {
                logger.log(GroupMapFragment.TAG, "pinsCluster stop");
                return;
            }
            MapMarker mapMarker = (MapMarker)pins.get(i);
            // Pins rejected by the filter are dropped unless their id is explicitly allowed
            if (!allowedIds.contains(mapMarker.getPin().getId()) && filter != null &&
                    !filter.accept(mapMarker.getPosition())) {
                // Removing at i shifts later markers down, so i is stepped back to test the marker
                // that moved into slot i. For example, with [a, b, c] and b rejected at i = 1, the
                // list becomes [a, c] and the next pass checks c at index 1.
                pins.remove(i);
                i--;
            }
        }
        fragment.blinkHandler.post(new PinsClusterPostTask(this));
        logger.log(GroupMapFragment.TAG, "pinsCluster process");
    }
}
