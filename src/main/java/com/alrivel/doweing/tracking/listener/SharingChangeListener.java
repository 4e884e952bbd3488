/*
 * Reroutes two inherited events: started groups reach onSharingAdded instead of onMembersAdded,
 * and expired requests reach onStatusUpdated instead of onStatusChanged. Stopped groups still go
 * to onMembersRemoved.
 */
package com.alrivel.doweing.tracking.listener;

import com.alrivel.doweing.manager.status.StatusInfo;
import com.alrivel.doweing.sharing.listener.GroupChangeListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A GroupChangeListener under the names onSharingAdded and onStatusUpdated.
 */
public interface SharingChangeListener extends GroupChangeListener {

    @Override
    default void onSharingStarted(ArrayList<Long> groupIds) {
        onSharingAdded(groupIds);
    }

    default void onSharingAdded(ArrayList<Long> groupIds) {
    }

    @Override
    default void onSharingExpired(HashMap<Long, StatusInfo> expired) {
        // A direct onStatusChanged call still ends in onStatusUpdate, not here.
        onStatusUpdated(expired);
    }

    default void onStatusUpdated(HashMap<Long, StatusInfo> statuses) {
    }
}
