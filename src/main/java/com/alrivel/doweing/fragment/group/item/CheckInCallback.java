/*
 * Receives the badge dialog's collect event for one pager page, redraws that page's distance text
 * and action styling for the returned mission, then forwards the mission to the adapter's listener
 * if one is set.
 */
package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.fragment.group.BadgeDialog;

class CheckInCallback implements BadgeDialog.OnBadgeCollectListener {
    final CheckInClickListener owner;

    CheckInCallback(CheckInClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onBadgeCollected(MissionProxy mission) {
        owner.adapter.bindMissionState(owner.description, owner.action, mission);
        if (owner.adapter.listener != null) {
            owner.adapter.listener.onMissionSelected(mission);
        }
    }
}
