/*
 * Opens the mission detail dialog when a whole pager page is tapped, with a MissionDetailCallback
 * that refreshes the page on change.
 */
package com.alrivel.doweing.fragment.group.item;

import android.view.View;
import android.widget.TextView;

import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.fragment.group.MissionDetailDialog;

class MissionDetailClickListener implements View.OnClickListener {
    final GroupSharingPagerAdapter adapter;
    final MissionProxy mission;
    final TextView description;
    final TextView action;

    MissionDetailClickListener(GroupSharingPagerAdapter adapter, MissionProxy mission, TextView description, TextView action) {
        this.adapter = adapter;
        this.mission = mission;
        this.description = description;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        // Stored on the adapter, replacing any earlier dialog, so release() refreshes whichever
        // dialog was opened last while it is showing.
        adapter.detailDialog = new MissionDetailDialog(view.getContext(), mission, new MissionDetailCallback(this));
        adapter.detailDialog.refreshDescription();
        adapter.detailDialog.show();
    }
}
