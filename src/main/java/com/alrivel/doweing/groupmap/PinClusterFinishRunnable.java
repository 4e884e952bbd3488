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
        // The layer is cleared, refilled and then clustered once by refresh; new additions belong
        // between clear and refresh.
        filterRunnable.layer.clear();
        filterRunnable.layer.addMarkers(filterRunnable.markers);
        if (filterRunnable.fragment.mapOverlayController != null) {
            filterRunnable.layer.addItem(filterRunnable.fragment.mapOverlayController);
        }
        filterRunnable.layer.refresh();
        logger.log(GroupMapFragment.TAG, "pinsCluster");
    }
}
