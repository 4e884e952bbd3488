/*
 * Applies a PinsFilterTask's filtered markers to its layer inside one beginUpdate/endUpdate batch.
 * Clustering is turned on only when the task requests it and more than 50 markers remain, and the
 * fragment's search result marker is added in the same batch.
 */
package com.alrivel.doweing.groupmap2;

import com.alrivel.doweing.util.ThreadChecker;

class ApplyPinsRunnable implements Runnable {

    final PinsFilterTask task;

    ApplyPinsRunnable(PinsFilterTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ThreadChecker.Logger logger = ThreadChecker.getLogger();

        task.layer.setClustered( task.useCluster && task.markers.size() > 50 );
        task.layer.beginUpdate();
        task.layer.setMarkers( task.markers );
        if(task.fragment.searchResultItem != null){
            task.layer.addMarker( task.fragment.searchResultItem );
        }
        task.layer.endUpdate();
        logger.log(GroupPreviewFragment.TAG,"pinsCluster");
    }
}
