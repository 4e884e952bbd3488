/*
 * Filters a snapshot of mission markers off the main thread, keeping highlighted missions and
 * those inside the visible bounds, then posts MissionsClusterDoneTask through the fragment's
 * main-looper handler to apply the result. An interrupt from a newer refresh stops the pass
 * without posting anything.
 */
package com.alrivel.doweing.action.map;

import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.util.ThreadChecker;

import java.util.ArrayList;

class MissionsClusterTask implements Runnable {
    final GroupChallengeMapFragment fragment;
    final ArrayList missions;
    final ArrayList missionIds;
    final PinFilter filter;
    final MarkerLayer layer;

    MissionsClusterTask(GroupChallengeMapFragment fragment, ArrayList missions, ArrayList missionIds, PinFilter filter, MarkerLayer layer) {
        this.fragment = fragment;
        this.missions = missions;
        this.missionIds = missionIds;
        this.filter = filter;
        this.layer = layer;
    }

    @Override
    public void run() {
        ThreadChecker.Trace logger = ThreadChecker.startTrace();
        Thread thread = Thread.currentThread();

        int index = 0;
        while (true) {
            // Posting happens only after the whole list is scanned. A null filter keeps every
            // marker.
            if (index >= this.missions.size()) {
                fragment.blinkHandler.post(new MissionsClusterDoneTask(this));
                logger.log(GroupChallengeMapFragment.TAG, "missionsCluster process");
                break;
            } else if (thread.isInterrupted()) {
                logger.log(GroupChallengeMapFragment.TAG, "missionsCluster stop");
                break;
            } else {
                MapMarker marker = (MapMarker) this.missions.get(index);
                // highlighted missions stay, the others only while inside the visible bounds
                if (!this.missionIds.contains(marker.getMission().getId())
                        && this.filter != null
                        && !this.filter.contains(marker.getPosition())) {
                    // After a removal the index steps back, so the element shifted into that slot
                    // is checked next. For example, removing index 2 of five markers leaves four,
                    // and index 2 is examined again.
                    this.missions.remove(index);
                    --index;
                }

                ++index;
            }
        }
    }
}
