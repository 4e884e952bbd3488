package com.alrivel.doweing.manager.status;

import com.alrivel.doweing.account.AccountManager;

/**
 * A request to share the user's position with a group until expiry (epoch milliseconds), with two
 * values about the group shown to the user: its name and description (or share option and
 * target), or its latitude and longitude. onUpdated() is called each time a position was sent.
 */
public class StatusInfo {

    public final long groupId;
    public final long expiry;
    public final String name;
    public final String description;
    public final double latitude;
    public final double longitude;

    public StatusInfo(long groupId, long expiry, String name, String description) {
        this(groupId, expiry, name, description, 0, 0);
    }

    public StatusInfo(long groupId, long expiry, double latitude, double longitude) {
        this(groupId, expiry, null, null, latitude, longitude);
    }

    private StatusInfo(long groupId, long expiry, String name, String description, double latitude, double longitude) {
        this.groupId = groupId;
        this.expiry = expiry;
        this.name = name;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean isExpired(long now) {
        return now >= expiry;
    }

    /**
     * Tells AccountManager's listeners that a position went out for this request.
     */
    public void onUpdated() {
        AccountManager.getInstance().onStatusUpdated(this);
    }
}
