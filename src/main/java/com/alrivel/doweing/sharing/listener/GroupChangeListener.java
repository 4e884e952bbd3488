package com.alrivel.doweing.sharing.listener;

import com.alrivel.doweing.manager.status.StatusInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Told when the groups the user shares the position with change: which group ids started, which
 * stopped, and the requests that expired. Each event goes to its first name below; a listener
 * overrides whichever name it uses.
 */
public interface GroupChangeListener {

    default void onSharingStarted(ArrayList<Long> groupIds) {
        onMembersAdded(groupIds);
    }

    default void onMembersAdded(ArrayList<Long> groupIds) {
    }

    default void onSharingStopped(ArrayList<Long> groupIds) {
        onMembersRemoved(groupIds);
    }

    default void onMembersRemoved(ArrayList<Long> groupIds) {
    }

    default void onSharingExpired(HashMap<Long, StatusInfo> expired) {
        onStatusChanged(expired);
    }

    default void onStatusChanged(HashMap<Long, StatusInfo> statuses) {
        onStatusUpdate(statuses);
    }

    default void onStatusUpdate(HashMap<Long, StatusInfo> statuses) {
    }
}
