/*
 * Builds a four-column grid of bingo missions; if any mission has no group index, the resulting
 * IllegalArgumentException is swallowed before rebuild runs, leaving the grid empty.
 */
package com.alrivel.doweing.fragment.group.clustering;

import com.alrivel.doweing.challenge.MissionProxy;

import java.util.ArrayList;
import java.util.List;

public class MissionGrid extends ClusterGrid<MissionItem> {
    
    public MissionGrid(List<MissionProxy> missions) {
        List<MissionItem> items = new ArrayList<>();
        try {
            for (MissionProxy mission : missions) {
                items.add(new MissionItem(mission));
            }
            rebuild(4, items);
        } catch (IllegalArgumentException ignored) {}
    }
}
