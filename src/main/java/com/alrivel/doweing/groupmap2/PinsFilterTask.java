/*
 * Filters a shared marker list in place on whichever thread runs it, then posts an
 * ApplyPinsRunnable to the fragment's blinkHandler, which applies the same list object to the
 * layer. When the thread is interrupted the pass stops early: nothing is posted, and the list is
 * left partly filtered. The keepMarker entry is matched with equals and is never passed to the
 * filter.
 */
package com.alrivel.doweing.groupmap2;

import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.util.ThreadChecker;

import java.util.ArrayList;

class PinsFilterTask implements Runnable {

    final GroupPreviewFragment fragment;
    final ArrayList markers;
    final MapMarker keepMarker;
    final PinFilter filter;
    final MarkerLayer layer;
    final boolean useCluster;

    PinsFilterTask(GroupPreviewFragment fragment, ArrayList markers, MapMarker keepMarker, PinFilter filter, MarkerLayer layer, boolean useCluster) {
        this.fragment = fragment;
        this.markers = markers;
        this.keepMarker = keepMarker;
        this.filter = filter;
        this.layer = layer;
        this.useCluster = useCluster;
    }

    @Override
    public void run() {

        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        Thread currentThread = Thread.currentThread();
        // Drop markers the filter rejects, always keeping keepMarker
        for(int i = 0 ; i < markers.size(); ++i){
            if(currentThread.isInterrupted()){
                logger.log(GroupPreviewFragment.TAG,"pinsCluster stop");
                return;
            }

            MapMarker item = (MapMarker) markers.get(i);
            if(!item.equals(keepMarker)){
                if(!filter.accepts(item.getPosition())) {
                    // Stepping i back after the removal makes the element that shifted into slot i
                    // get checked. For example, removing index 3 of 10 moves the old index 4 to 3,
                    // and the loop's ++i returns to 3.
                    markers.remove(i);
                    --i;
                }
            }
        }

        fragment.blinkHandler.post(new ApplyPinsRunnable(PinsFilterTask.this));
        logger.log(GroupPreviewFragment.TAG,"pinsCluster process");
    }
}
