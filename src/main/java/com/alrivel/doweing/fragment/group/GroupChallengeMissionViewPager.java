package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.fragment.group.item.GroupSharingPagerAdapter;
import com.alrivel.doweing.fragment.group.item.MissionItem;

import java.util.ArrayList;

/**
 * The challenge map's row of mission cards, one page per mission (GroupSharingPagerAdapter). A card
 * opens the mission's details or its badge; when a badge is collected the listener hears of it.
 */
public class GroupChallengeMissionViewPager extends ViewPager {

    private final ArrayList<MissionItem> missions = new ArrayList<>();
    private GroupSharingPagerAdapter.MissionSelectListener listener;
    private GroupSharingPagerAdapter adapter;

    public GroupChallengeMissionViewPager(Context context) {
        super(context);
    }

    public GroupChallengeMissionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Told of the mission whose badge was collected on a card.
     */
    public void setListener(GroupSharingPagerAdapter.MissionSelectListener listener) {
        this.listener = listener;
        if (!missions.isEmpty()) rebuild();
    }

    public void setMissions(ArrayList<MissionProxy> list) {
        missions.clear();
        for (MissionProxy mission : list) {
            missions.add(MissionItem.of(mission));
        }
        rebuild();
    }

    public MissionProxy getMission(int position) {
        return missions.get(position).mission;
    }

    /**
     * Turns to the mission's card, if it is among the missions.
     */
    public void setCurrentMission(long missionId) {
        for (int i = 0; i < missions.size(); i++) {
            if (missions.get(i).mission.getId() == missionId) {
                setCurrentItem(i, false);
                return;
            }
        }
    }

    /**
     * Redraws the cards' states (distance, collected) from their missions.
     */
    public void refresh() {
        if (adapter != null) adapter.release();
    }

    private void rebuild() {
        int current = getCurrentItem();
        adapter = new GroupSharingPagerAdapter(this, missions, listener);
        setAdapter(adapter);
        if (current < missions.size()) setCurrentItem(current, false);
    }
}
