/*
 * Applies the filtered marker list from a ClusterPinsTask to its marker layer, rebuilding the
 * layer's contents and timing the work with ThreadChecker's logger.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.ThreadChecker.Logger;

class ClusterPinsDoneRunnable implements Runnable {
    final ClusterPinsTask task;

    ClusterPinsDoneRunnable(ClusterPinsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Logger logger = ThreadChecker.startTimer();
        // Clustering is on only when it was requested and there are more than 50 markers: 50
        // markers give false, 51 give true.
        task.layer.setClustered(task.clustered && task.markers.size() > 50);
        task.layer.clear();
        task.layer.addMarkers(task.markers);
        if (task.fragment.searchMarker != null) {
            task.layer.addItem(task.fragment.searchMarker);
        }

        task.layer.refresh();
        logger.log(GroupMapFragment.TAG, "pinsCluster");
    }
}
