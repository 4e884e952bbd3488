/*
 * Wraps a mission as a grid item keyed by its group index and selected once the mission has a
 * start time.
 */
package com.alrivel.doweing.fragment.group.clustering;

import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.MissionProxy;

public class MissionItem extends ClusterItem {
    
    private MissionProxy mission;
    
    private int bingoNumber;
    private String label;
    private Certificate reward;
    
    public MissionItem(MissionProxy mission) {
        this.mission = mission;
        
        // A null group index throws here, and MissionGrid catches that to abandon the whole grid.
        Integer bingoNumber = mission.getGroupIndex();
        if (bingoNumber == null) {
            throw new IllegalArgumentException("mission is not a bingo object");
        }
        this.bingoNumber = bingoNumber;
        
        // Label and reward are read once here, whereas isSelected asks the mission each time it is
        // called.
        label = mission.getGroupTitle();
        reward = mission.getGroupIcon();
    }
    
    @Override
    public int getKey() {
        return bingoNumber;
    }
    
    @Override
    public boolean isSelected() {
        return mission.getStartTime() != null;
    }
    
    public Certificate getReward() {
        return reward;
    }
    
    public String getLabel() {
        return label;
    }
    
    public MissionProxy getMission() {
        return mission;
    }
}
