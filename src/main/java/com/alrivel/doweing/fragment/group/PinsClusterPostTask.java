/*
 * Redraws the marker layer from the markers PinsClusterFilterTask kept: it sets clustering, clears
 * the layer, adds the markers plus any dropped pin, and refreshes. For example, with clustered
 * set, 50 markers stay unclustered and 51 are clustered.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.util.ThreadChecker;

class PinsClusterPostTask implements Runnable {

    final PinsClusterFilterTask filterTask;

    PinsClusterPostTask(PinsClusterFilterTask filterTask) {
        this.filterTask = filterTask;
    }

    @Override
    public void run() {
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        // Clustering only applies when more than 50 pins remain
        filterTask.layer.setClustered(filterTask.clustered && filterTask.pins.size() > 50);
        filterTask.layer.clear();
        filterTask.layer.addMarkers(filterTask.pins);
        // The dropped pin is added after clear, so it appears on every redraw whatever the filter
        // did.
        if (filterTask.fragment.mDroppedPinItem != null) {
            filterTask.layer.addItem(filterTask.fragment.mDroppedPinItem);
        }
        filterTask.layer.refresh();
        logger.log(GroupMapFragment.TAG, "pinsCluster");
    }
}
