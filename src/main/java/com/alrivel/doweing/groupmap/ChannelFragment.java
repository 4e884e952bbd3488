/*
 * Channels load through refresh, which asks ChannelRepository for groups of the CHANNEL type. It
 * runs when the view is built, when the pager settles on this page and on any push message.
 * loadCallback refills the channels list, hands it to the adapter if a view exists, then checks
 * the pending launch target. The channels list and the selected id are fields, so they outlive the
 * view. onCreateView hands them to each new adapter, while listView and adapter exist only between
 * onCreateView and onDestroyView.
 */
package com.alrivel.doweing.groupmap;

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
import com.alrivel.doweing.home.GroupRowAdapter;
import com.alrivel.doweing.model.filter.GroupFilter;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

/**
 * Home page 0: the channels. Tapping a subscribed channel selects it
 * (ChannelListener.onChannelUpdated); a channel not subscribed, or a long press, asks for its
 * options (onChannelOptions), where it can be subscribed. Ids set before the page is built name a
 * launch target: once the list holds that channel, its map is opened on them.
 */
public class ChannelFragment extends BaseFragment {

    public interface ChannelListener {
        void onChannelOptions(Group channel);

        void onChannelUpdated(Group channel);
    }

    /**
     * Without it, refresh sends no request.
     */
    private GroupInfo groupInfo;
    private ChannelListener listener;
    /**
     * Passed as the message flag of the pending launch target, then reset to false.
     */
    private boolean pendingMessage;
    private Long groupId;
    private Long pointId;
    private Long routeId;
    private Long drawingId;
    private Long postId;
    private Long challengeId;
    private Long missionId;

    /**
     * Final and refilled in place by each load; the same list instance is given to every adapter.
     */
    private final ArrayList<Group2> channels = new ArrayList<>();
    private Long selectedId;
    private ListView listView;
    private GroupRowAdapter adapter;

    private final ResultCallback2<GroupInfo> loadCallback = new ResultCallback2<GroupInfo>() {
        @Override
        public void onResult(ApiError error, GroupInfo user, ArrayList<Group2> result) {
            ThreadChecker.checkMainThread();
            // On an error the previous channels stay as they were; results that arrive after the
            // fragment is detached are dropped.
            if (error != null || !isAdded()) {
                return;
            }
            channels.clear();
            channels.addAll(result);
            // A load that finishes while there is no view only fills the list; onCreateView gives
            // it to the next adapter.
            if (adapter != null) {
                adapter.setGroups(channels);
            }
            // Runs after every successful load, so a target whose channel is missing now is tried
            // again on the next refresh.
            openPendingTarget();
        }
    };

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public void setListener(ChannelListener listener) {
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

    public void setChallengeId(Long challengeId) {
        this.challengeId = challengeId;
    }

    public void setMissionId(Long missionId) {
        this.missionId = missionId;
    }

    /**
     * Asks the server for the channels again.
     */
    public void refresh() {
        // Calls made before setGroupInfo do nothing, and the page stays empty until a later
        // refresh.
        if (groupInfo == null) {
            return;
        }
        GroupFilter.GroupFilterBuilder builder = new GroupFilter.GroupFilterBuilder();
        builder.setTypes(GroupType.CHANNEL);
        builder.setKeywords(new String[]{});
        ChannelRepository.queryGroups(groupInfo, builder.build(), loadCallback);
    }

    /**
     * Brings the channel's row into view, if it is listed.
     */
    public void scrollToChannel(long channelId) {
        // listView and adapter are set and cleared together, so this check also covers the
        // adapter.
        if (listView == null) {
            return;
        }
        int index = adapter.indexOf(channelId);
        // A negative index, the case this check excludes, leaves the scroll where it is.
        if (index >= 0) {
            listView.setSelection(index);
        }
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
     * Opens the channel map of the launch target once the list holds its channel, with the
     * target's ids; the ids are used once.
     */
    private void openPendingTarget() {
        if (groupId == null) {
            return;
        }
        for (Group2 channel : channels) {
            if (channel.getId() == groupId) {
                // The ids are copied to locals and the fields cleared before the map opens, so a
                // later load finds groupId null and does not open the map again.
                Long pinId = pointId;
                Long trackId = routeId;
                Long targetDrawingId = drawingId;
                Long targetPostId = postId;
                Long targetChallengeId = challengeId;
                Long targetMissionId = missionId;
                boolean message = pendingMessage;
                groupId = pointId = routeId = drawingId = postId = challengeId = missionId = null;
                pendingMessage = false;
                GroupMapFragment.openGroupMap(false, groupInfo, (Group) channel, message, false,
                        pinId, trackId, targetDrawingId, targetPostId, targetChallengeId, targetMissionId);
                return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AutoScaler scaler = new AutoScaler(requireContext(), 1080, 1920, 0);
        adapter = new GroupRowAdapter(requireContext(), scaler);
        adapter.setGroups(channels);
        // Restores the highlighted channel when the view is rebuilt.
        adapter.setSelectedId(selectedId);

        listView = new ListView(requireContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Group channel = (Group) adapter.getItem(position);
                // An EMPTY member status only asks for options; it neither selects the channel nor
                // notifies onChannelUpdated.
                if (channel.getMemberStatus() == MemberStatus.EMPTY) {
                    if (listener != null) {
                        listener.onChannelOptions(channel);
                    }
                    return;
                }
                selectedId = channel.getId();
                adapter.setSelectedId(selectedId);
                if (listener != null) {
                    listener.onChannelUpdated(channel);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onChannelOptions((Group) adapter.getItem(position));
                }
                // Returning true consumes the long press, so the tap handler above does not also
                // run for it.
                return true;
            }
        });

        refresh();
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these makes scrollToChannel a no-op and lets loadCallback skip the adapter
        // until a new view is built.
        listView = null;
        adapter = null;
    }
}
