package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.util.ThreadChecker;

import java.util.ArrayList;

/**
 * Filters pins in place, then hands the same list to PinsClusterFinishTask through the fragment's
 * handler, which updates the layer.
 */
class PinsClusterTask implements Runnable {
    final ArrayList pins;
    final PinFilter filter;
    final ArrayList filterIds;
    final MarkerLayer layer;
    final boolean clusterEnabled;

    final GroupMapFragment fragment;

    PinsClusterTask(GroupMapFragment fragment, ArrayList pins, ArrayList filterIds, PinFilter filter, MarkerLayer layer, boolean clusterEnabled) {
        this.fragment = fragment;
        this.pins = pins;
        this.filterIds = filterIds;
        this.filter = filter;
        this.layer = layer;
        this.clusterEnabled = clusterEnabled;
    }

    @Override
    public void run() {
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        Thread self = Thread.currentThread();
        String tag = GroupMapFragment.TAG;
        String message = "pinsCluster process";
        for(int i = 0; i < pins.size(); i++) {
            // Checked once per pin. A stopped run never posts the finish task, so the layer keeps
            // its old markers, but pins may already be partly filtered.
            if(self.isInterrupted()) {
                // stopped early: the markers are not updated
                logger.log(tag, "pinsCluster stop");
                return;
            }

            MapMarker p = (MapMarker)pins.get(i);
            // Pins whose id is in filterIds are always kept. Other pins are dropped only when a
            // filter is set and their position does not match it, so a null filter keeps every pin.
            if(!filterIds.contains(p.getPin().getId())) {
                if (this.filter != null && !this.filter.matches(p.getPosition())) {
                    pins.remove(i);
                    // remove shifts the next pin into slot i, so step back one index to avoid
                    // skipping it.
                    i--;

                    continue;
                }
            }
        }

        fragment.blinkHandler.post(new PinsClusterFinishTask(this));

        logger.log(tag, message);
    }
}
