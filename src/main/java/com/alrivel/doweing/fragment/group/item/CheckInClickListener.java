/*
 * Handles a tap on a pager page's action label by opening the badge dialog for that page's
 * mission, with a CheckInCallback that refreshes the page when a badge is collected.
 */
package com.alrivel.doweing.fragment.group.item;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.fragment.group.BadgeDialog;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.widget.ToastHelper;

class CheckInClickListener implements View.OnClickListener {
    final GroupSharingPagerAdapter adapter;
    final MissionProxy mission;
    final TextView description;
    final TextView action;
    final Context context;

    CheckInClickListener(GroupSharingPagerAdapter adapter, MissionProxy mission, TextView description, TextView action, Context context) {
        this.adapter = adapter;
        this.mission = mission;
        this.description = description;
        this.action = action;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        new BadgeDialog(view.getContext(), mission, new CheckInCallback(this), false).show();
        // The dialog opens in every case, and this toast is shown alongside it, not instead of it:
        // only for a mission with no start time that GroupViewManager reports as out of range.
        if (mission.getStartTime() == null && !GroupViewManager.isInRange(mission)) {
            ToastHelper.makeText(
                    context,
                    context.getString(R.string.point_checkin_card_not_in_range),
                    0).show();
        }
    }
}
