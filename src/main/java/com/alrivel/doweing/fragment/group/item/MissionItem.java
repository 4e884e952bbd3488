/*
 * Immutable wrapper around one MissionProxy, built only through of(), which
 * GroupSharingPagerAdapter reads once per page.
 */
package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.MissionProxy;

public class MissionItem {
    public final MissionProxy mission;

    private MissionItem(MissionProxy mission) {
        this.mission = mission;
    }

    public static MissionItem of(MissionProxy mission) {
        return new MissionItem(mission);
    }
}
