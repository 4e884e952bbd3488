/*
 * Lists the user's non-channel groups and opens a group map for a launch target once that group
 * appears. Setters store groupInfo, the listener and the target ids. refresh asks
 * ChannelRepository first for cached and then for fresh data, and both answers go to loadCallback.
 * The callback filters the list, hands it to the adapter when a view exists and then calls
 * openPendingTarget. The adapter exists only between onCreateView and onDestroyView, and
 * loadCallback and setGroupInfo check it for null.
 */
package com.alrivel.doweing.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.ChannelRepository;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.challenge.callback.ResultCallback2;
import com.alrivel.doweing.fragment.group.GroupMapFragment;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

/**
 * Home page 1: the signed-in user's groups (channels are on page 0). Tapping a group selects it
 * (GroupListListener.onGroupUpdated); a group the user is only invited to, or a long press, asks
 * for its options (onGroupOptions). Ids set before the page is built name a launch target: once
 * the list holds that group, its map is opened on them.
 */
public class GroupListFragment extends BaseFragment {

    public interface GroupListListener {
        void onGroupOptions(Group group);

        void onGroupUpdated(Group group);
    }

    private GroupInfo groupInfo;
    private GroupListListener listener;
    /**
     * pendingMessage and the five ids form the launch target; openPendingTarget reads them all and
     * clears them together.
     */
    private boolean pendingMessage;
    private Long groupId;
    private Long pointId;
    private Long routeId;
    private Long drawingId;
    private Long postId;

    private final ArrayList<Group2> groups = new ArrayList<>();
    /**
     * Kept on the fragment so a recreated view gets the same highlighted group.
     */
    private Long selectedId;
    private GroupRowAdapter adapter;

    private final ResultCallback2<GroupInfo> loadCallback = new ResultCallback2<GroupInfo>() {
        @Override
        public void onResult(ApiError error, GroupInfo user, ArrayList<Group2> result) {
            ThreadChecker.checkMainThread();
            if (error != null || !isAdded()) {
                return;
            }
            // Cached and fresh results both come here, and each replaces the list, so whichever
            // arrives last is shown.
            groups.clear();
            for (Group2 group : result) {
                if (group.getType() != GroupType.CHANNEL) {
                    groups.add(group);
                }
            }
            // With no view the groups list is still updated, and onCreateView passes it to the new
            // adapter later.
            if (adapter != null) {
                adapter.setGroups(groups);
            }
            // Called on every result, so the target opens with the first result that contains its
            // group, whether cached or fresh.
            openPendingTarget();
        }
    };

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
        // Loads only cached data, and only once a view exists; before that, onCreateView's refresh
        // call does the loading.
        if (adapter != null) {
            ChannelRepository.loadCached(groupInfo, null, loadCallback);
        }
    }

    public void setListener(GroupListListener listener) {
        this.listener = listener;
    }

    public void setPendingMessage(boolean pendingMessage) {
        this.pendingMessage = pendingMessage;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setPointId(Long pointId) {
        this.pointId = pointId;
    }

    public void setRouteId(Long routeId) {
        this.routeId = routeId;
    }

    public void setDrawingId(Long drawingId) {
        this.drawingId = drawingId;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }

    /**
     * Shows the stored groups at once, then asks the server.
     */
    public void refresh() {
        // Nothing loads until setGroupInfo has supplied a user.
        if (groupInfo == null) {
            return;
        }
        ChannelRepository.loadCached(groupInfo, null, loadCallback);
        ChannelRepository.load(groupInfo, null, loadCallback);
    }

    /**
     * The pager came to rest on this page.
     */
    public void onPageSettled() {
        refresh();
    }

    @Override
    public void onPushMessage(RemoteMessage remoteMessage) {
        refresh();
    }

    /**
     * Opens the group map of the launch target once the list holds its group, with the target's
     * ids; the ids are used once.
     */
    private void openPendingTarget() {
        if (groupId == null) {
            return;
        }
        for (Group2 group : groups) {
            if (group.getId() == groupId) {
                Long pinId = pointId;
                Long targetPostId = postId;
                Long targetRouteId = routeId;
                Long targetDrawingId = drawingId;
                boolean message = pendingMessage;
                // Every target field is cleared before the map opens, so a later cached or fresh
                // result does not open it a second time.
                groupId = pointId = routeId = drawingId = postId = null;
                pendingMessage = false;
                // The cast needs each listed Group2 to be a Group at runtime, or it throws
                // ClassCastException.
                GroupMapFragment.show(false, groupInfo, (Group) group, message, false,
                        null, pinId, targetPostId, targetRouteId, targetDrawingId);
                return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AutoScaler scaler = new AutoScaler(requireContext(), 1080, 1920, 0);
        adapter = new GroupRowAdapter(requireContext(), scaler);
        adapter.setGroups(groups);
        adapter.setSelectedId(selectedId);

        ListView listView = new ListView(requireContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Group group = (Group) adapter.getItem(position);
                // A tap on a group the user is only invited to opens its options and leaves the
                // selection unchanged.
                if (group.getMemberStatus() == MemberStatus.INVITEE) {
                    if (listener != null) {
                        listener.onGroupOptions(group);
                    }
                    return;
                }
                // The selection is stored on the fragment, so it survives the view, and on the
                // adapter, so the list shows it now.
                selectedId = group.getId();
                adapter.setSelectedId(selectedId);
                if (listener != null) {
                    listener.onGroupUpdated(group);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onGroupOptions((Group) adapter.getItem(position));
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        // Loading starts only after the adapter exists, so the first result, cached or fresh,
        // reaches the list.
        refresh();
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the view is gone the adapter is released; later results still fill groups but no
        // longer touch the view.
        adapter = null;
    }
}
