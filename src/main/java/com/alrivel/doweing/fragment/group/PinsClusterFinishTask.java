/*
 * Rebuilds the marker layer from the list that PinsClusterTask has already filtered in place, and
 * is posted through the fragment's blinkHandler.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.util.ThreadChecker;

class PinsClusterFinishTask implements Runnable {
    final PinsClusterTask task;

    PinsClusterFinishTask(PinsClusterTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ThreadChecker.Logger logger = ThreadChecker.getLogger();

        // Clustering turns on only when it is enabled and more than 50 pins remain: 51 pins
        // cluster, 50 do not.
        task.layer.setClustered(task.clusterEnabled && task.pins.size() > 50);
        task.layer.clear();
        task.layer.addMarkers(task.pins);
        // Re-added after clear so the selected marker stays on the layer.
        if(task.fragment.selectedMarker != null) {
            task.layer.addItem(task.fragment.selectedMarker);
        }
        task.layer.refresh();

        logger.log(GroupMapFragment.TAG, "pinsCluster");
    }
}
