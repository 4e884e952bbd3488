/*
 * Shows a drop-down grid of a group's members under an anchor view and reports which member the
 * user taps. updateItems rebuilds one item list that the adapter received in the constructor:
 * members whose ids the session repository lists for the group come first, each with its distance
 * from the device's last known location, and the rest follow. show refills that list, inflates and
 * scales the layout, and opens a new PopupWindow. A member given to setSelected or setUserMember
 * is moved to the top on the next rebuild.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.fragment.group.item.MemberAdapter;
import com.alrivel.doweing.fragment.group.item.MemberItem;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNGridView;

import java.util.ArrayList;
import java.util.Collection;

public class GroupMemberPopup {
    public interface OnMemberSelectListener {
        void onMemberSelected(GroupMemberPopup popup, Member selected);
    }

    private GpsManager locationProvider = GpsManager.getInstance();
    private SessionManager repository = SessionManager.getInstance();

    /**
     * Refilled in place by updateItems. The same list object goes to the adapter in the
     * constructor, so it is never replaced.
     */
    private ArrayList<MemberItem> items = new ArrayList<>();
    private MemberAdapter adapter;

    private Context context;
    private View anchor;

    private PopupWindow popup;

    private AutoScaler host;
    private OnMemberSelectListener listener;
    private Member selected;

    public GroupMemberPopup(Context ctx, View anchorView, AutoScaler autoScaler) {
        context = ctx;
        anchor = anchorView;
        host = autoScaler;
        adapter = new MemberAdapter(this.context, items, autoScaler);
    }

    public void dismiss() {
        ThreadChecker.checkMainThread();
        if (popup != null)
            popup.dismiss();
    }

    public void setListener(OnMemberSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Active members keep their input order but always sit before inactive ones, and the selected
     * member goes to position 0. Example with A (active), S (active, selected), B (active), X
     * (inactive): A goes to 0 and index becomes 1. S goes to 0, giving [S, A], and index becomes
     * 2. B goes to 2, and X is appended, giving [S, A, B, X].
     */
    public void updateItems(Group3 group, Collection<Member> members) {
        ThreadChecker.checkMainThread();
        items.clear();
        ArrayList<Long> activeMembers = repository.getMemberIds(group);
        int index = 0;
        for (Member member : members) {
            long memberId = member.getId();
            if (activeMembers.contains(member.getId())) {
                GeoPoint point = member.getLocation();
                // Stays 0 when either the member's point or the device location is missing, so
                // such members show a distance of 0.
                float[] distance = new float[1];

                Location location = locationProvider.getLastKnownLocation();

                if (point != null && location != null) {
                    Location.distanceBetween(point.getLatitude(), point.getLongitude(),
                            location.getLatitude(), location.getLongitude(), distance);
                }

                // The selected member is always listed first.
                if (selected != null && selected.getId() == memberId) {
                    // The selected member gets -1 instead of a measured distance.
                    items.add(0, new MemberItem(member, true, -1, false));

                } else {
                    // index counts the active members placed so far, so each lands after the
                    // earlier actives and ahead of every inactive item.
                    items.add(index, new MemberItem(member, true, distance[0], false));
                }
                index++;

            } else {
                items.add(new MemberItem(member, false, 0, false));
            }
        }

        // While the popup is closed nothing is notified, because show sets the adapter on a new
        // grid after refilling the list.
        if (isShowing()) {
            adapter.notifyDataSetChanged();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            ThreadChecker.checkMainThread();
            MemberItem item = adapter.getItem(index);
            if (listener != null) {
                listener.onMemberSelected(GroupMemberPopup.this, item.member);
            }
        }
    };

    public void setSelected(Member selected) {
        this.selected = selected;
    }

    public void show(Group3 group, Collection<Member> members) {
        ThreadChecker.checkMainThread();
        updateItems(group, members);

        View view = LayoutInflater.from(context).inflate(R.layout.view_group_member, null);
        host.scaleView(view);

        FNGridView gridView = view.findViewById(R.id.gridview_member);
        gridView.setCacheColorHint(0);
        gridView.setSelector(R.color.transparent);
        gridView.setNumColumns(2);
        gridView.setSideRatio(0.384f);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);

        popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setAnimationStyle(R.style.up_down_animation);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    /**
     * Same as setListener. Only one listener is kept, so either call replaces the other.
     */
    public void setPositionListener(OnMemberSelectListener listener) {
        setListener(listener);
    }

    /**
     * The user's own member is the one listed first, as setSelected.
     */
    public void setUserMember(Member member) {
        setSelected(member);
    }
}
