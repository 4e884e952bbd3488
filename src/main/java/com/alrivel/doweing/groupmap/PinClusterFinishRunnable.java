package com.alrivel.doweing.groupmap;

import com.alrivel.doweing.util.ThreadChecker;

/**
 * Main-thread step that puts the filtered markers onto the layer.
 */
class PinClusterFinishRunnable implements Runnable {
    final PinClusterFilterRunnable filterRunnable;

    PinClusterFinishRunnable(PinClusterFilterRunnable fr) {
        filterRunnable = fr;
    }

    @Override
    public void run() {
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        // clustering only kicks in above 50 markers
        filterRunnable.layer.setClustered(filterRunnable.clustered && filterRunnable.markers.size() > 50);
        // All layer changes are made between beginUpdate and endUpdate; new additions belong
        // inside that pair.
        filterRunnable.layer.beginUpdate();
        filterRunnable.layer.addMarkers(filterRunnable.markers);
        if (filterRunnable.fragment.mapOverlayController != null) {
            filterRunnable.layer.setMapOverlayController(filterRunnable.fragment.mapOverlayController);
        }
        filterRunnable.layer.endUpdate();
        logger.log(GroupMapFragment.TAG, "pinsCluster");
    }
}
