/*
 * Filters a shared marker list in place on the thread that runs it, removing markers that are
 * neither listed by pin id nor matched by the pin filter. It then posts PinClusterFinishRunnable
 * to the fragment's refresh handler, which rebuilds the marker layer from that same list. An
 * interrupt stops the loop early, posts nothing and leaves the layer untouched by this run.
 */
package com.alrivel.doweing.groupmap;

import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.util.ThreadChecker;

import java.util.ArrayList;

class PinClusterFilterRunnable implements Runnable {
    final GroupMapFragment fragment;
    final ArrayList<MapMarker> markers;
    final ArrayList<Long> memberIds;
    final PinFilter filter;
    final MarkerLayer layer;
    final boolean clustered;

    PinClusterFilterRunnable(GroupMapFragment fr, ArrayList<MapMarker> m, ArrayList<Long> mi, PinFilter f, MarkerLayer l, boolean cl) {
        fragment = fr;
        markers = m;
        memberIds = mi;
        filter = f;
        layer = l;
        clustered = cl;
    }

    @Override
    public void run() {
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        Thread thread = Thread.currentThread();
        String msg;
        int ix = 0;
        while (true) {
            // The size check comes before the interrupt check, so an interrupt that arrives after
            // the last marker still posts the finish step.
            if (ix >= markers.size()) {
                fragment.refreshHandler.post(new PinClusterFinishRunnable(this));
                msg = "pinsCluster process";
                break;
            }
            if (thread.isInterrupted()) {
                msg = "pinsCluster stop";
                break;
            }
            MapMarker marker = markers.get(ix);
            // markers whose pin id is listed are always kept, others must pass the filter
            if (!memberIds.contains(marker.getPin().getId()) && (filter != null && !filter.matches(marker.getPosition()))) {
                // Removing shifts the next marker into index ix, so ix steps back and is re-read
                // after the increment; for [A, B, C] with B removed at 1, C is checked at 1 next.
                markers.remove(ix);
                ix--;
            }
            ix++;
        }
        logger.log(GroupMapFragment.TAG, msg);
    }
}
