/*
 * A custom view that lists missions in a RecyclerView under a tappable finished/total counter, and
 * highlights and scrolls to missions by id. scrollToId and scrollToIds record the matching
 * positions, which the adapter reads back through isMatched. They then notify the adapter and
 * scroll to the first match. setMissions copies the given list into this view and refreshes the
 * counter.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.fragment.group.item.MissionAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MissionListView extends ConstraintLayout {

    private RecyclerView list;
    private TextView countText;
    private ConstraintLayout countBar;
    private List<MissionProxy> missions = new ArrayList<>();
    /**
     * Positions the adapter highlights. Each search assigns a new list rather than clearing this
     * one, and the isMatched callback always reads the current field.
     */
    private List<Integer> matchedPositions = new ArrayList<>();
    private MissionListener listener;
    private MissionAdapter adapter;

    public MissionListView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Inflates the layout into this view and wires the adapter and the count bar. Clicks are
     * dropped until setListener is called.
     */
    private void init(Context context) {

        LayoutInflater.from(context).inflate(R.layout.view_action_bar_mission_list, this, true);
        list = findViewById(R.id.rv_items);
        countText = findViewById(R.id.txt_count);
        countBar = findViewById(R.id.cl_count);

        list.setAdapter(adapter = new MissionAdapter(missions, new MissionAdapter.MissionAdapterListener() {
            @Override
            public void onMissionClick(MissionProxy mission) {
                if (listener != null)
                    listener.onMissionClick(mission);
            }

            @Override
            public boolean isMatched(int index) {
                return matchedPositions.contains(index);
            }
        }));
        countBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCountClick();
            }
        });
    }

    /**
     * Stops at the first mission with this id, so at most one position is matched. Returns that
     * position, or -1 when nothing matches; any earlier highlight is cleared either way.
     */
    public int scrollToId(long missionId) {
        matchedPositions = new ArrayList<>();
        for (int i = 0; i < missions.size(); i++) {
            MissionProxy item = missions.get(i);
            if (missionId == item.getId()) {
                matchedPositions.add(i);
                break;
            }
        }
        adapter.notifyDataSetChanged();
        int destI = -1;
        if (matchedPositions.size() > 0) {
            destI = matchedPositions.get(0);
            // A list of zero width has not been laid out yet, so it jumps straight to the item
            // instead of animating.
            if (list.getWidth() == 0) {
                list.scrollToPosition(destI);
            } else {
                list.smoothScrollToPosition(destI);
            }
        }
        return destI;
    }

    public int scrollToIds(List<Long> missionIds) {
        matchedPositions = new ArrayList<>();
        for (int i = 0; i < missions.size(); i++) {
            MissionProxy item = missions.get(i);
            // Removes each found id from the caller's list, so that list ends up holding only the
            // ids that were not found. The loop stops once the list is empty. Example: ids [7, 3]
            // over missions 3, 5, 7 match positions 0 and 2 and scroll to 0.
            if (missionIds.remove(item.getId())) {
                matchedPositions.add(i);
                if (missionIds.size() == 0)
                    break;
            }
        }
        adapter.notifyDataSetChanged();
        int destI = -1;
        if (matchedPositions.size() > 0) {
            destI = matchedPositions.get(0);
            if (list.getWidth() == 0) {
                list.scrollToPosition(destI);
            } else {
                list.smoothScrollToPosition(destI);
            }
        }
        return destI;
    }

    public void updateCount() {
        int finishCount = 0;
        for (MissionProxy item : missions) {
            // A mission counts as finished once it has a start time. With 4 such missions out of
            // 10, the text reads 4/10.
            if (item.getStartTime() != null) {
                finishCount++;
            }
        }
        adapter.notifyDataSetChanged();
        countText.setText(String.format(Locale.ENGLISH, "%d/%d", finishCount, missions.size()));
    }

    public void setListener(MissionListener listener) {
        this.listener = listener;
    }

    public void setMissions(List<MissionProxy> missions) {
        this.missions.clear();
        this.missions.addAll(missions);
        updateCount();
    }

    public interface MissionListener {
        void onMissionClick(MissionProxy mission);

        void onCountClick();
    }
}
