/*
 * Receives the mission detail dialog's change event for one pager page, redraws that page's
 * distance and action styling for the changed mission, then forwards it to the adapter's listener
 * if one is set.
 */
package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.fragment.group.MissionDetailDialog;

class MissionDetailCallback implements MissionDetailDialog.OnMissionChangedListener {
    final MissionDetailClickListener owner;

    MissionDetailCallback(MissionDetailClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onMissionChanged(MissionProxy mission) {
        owner.adapter.bindMissionState(owner.description, owner.action, mission);
        if (owner.adapter.listener != null) {
            owner.adapter.listener.onMissionSelected(mission);
        }
    }
}
