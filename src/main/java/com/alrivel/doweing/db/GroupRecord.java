/*
 * Stores one group in the Realm database under its numeric id, next to fields that exist only on
 * this device. The constructor fills only the server-side fields. The map, sharing, tracking and
 * signal fields start at false or zero and are changed one at a time through their setters. The
 * members list is never written here: MemberRecord.setGroup removes a membership from its old
 * group's list, then appends it to the new group's list only if it is not already there, so that
 * path adds no duplicates.
 */
package com.alrivel.doweing.db;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind Group2 (server Group2): the group, the current user's role and status in
 * it, its memberships (filled by MemberRecord.setGroup), and this device's state for it: whether
 * its map is open (and when it was last open), and the location sharing, tracking and signal
 * switches with their durations and expiry times, and the channels hidden on its map.
 */
public class GroupRecord extends RealmObject {
    /**
     * The id has no setter: it is the primary key and only the full constructor sets it.
     */
    @PrimaryKey
    private long id;
    /**
     * Boxed so a group can have no category; it is the only nullable number among the server
     * fields.
     */
    private Long categoryId;
    private String type;
    private String name;
    private String shortName;
    private String description;
    private String avatarUrl;
    private long createdAt;
    private long updatedAt;
    private String role;
    private boolean muted;
    private String status;
    /**
     * Created at declaration so an unsaved record never returns a null list; the full constructor
     * leaves it untouched.
     */
    private RealmList<MemberRecord> members = new RealmList<>();
    /**
     * Device-only state from here down. Neither constructor sets these fields, so a new record
     * starts with the map closed, viewedAt at 0 and every switch off.
     */
    private boolean foreground;
    private long viewedAt;
    private boolean sharing;
    /**
     * Each switch keeps a duration next to an expiry. Separate setters change the two, and nothing
     * in this class keeps them consistent with each other or with the flag.
     */
    private long sharingDuration;
    private long sharingExpiry;
    private boolean tracking;
    private long trackingDuration;
    private long trackingExpiry;
    private boolean signalOn;
    private long signalDuration;
    private long signalExpiry;
    /**
     * Plain ids rather than links, so hiding a channel needs no channel record. The list holds the
     * same id twice if a caller adds it twice.
     */
    private RealmList<Long> hiddenChannelIds = new RealmList<>();

    public GroupRecord() {
    }

    public GroupRecord(long id, Long categoryId, String type, String name, String shortName, String description,
                       String avatarUrl, long createdAt, long updatedAt, String role, boolean muted, String status) {
        this.id = id;
        this.categoryId = categoryId;
        this.type = type;
        this.name = name;
        this.shortName = shortName;
        this.description = description;
        this.avatarUrl = avatarUrl;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.role = role;
        this.muted = muted;
        this.status = status;
    }

    public long getId() { return id; }
    public Long getCategoryId() { return categoryId; }
    public void setCategoryId(Long categoryId) { this.categoryId = categoryId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getShortName() { return shortName; }
    public void setShortName(String shortName) { this.shortName = shortName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public boolean isMuted() { return muted; }
    public void setMuted(boolean muted) { this.muted = muted; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    /**
     * Returns the stored list itself. Adding to it directly skips the check that
     * MemberRecord.setGroup makes, and the member's group link is then left unset.
     */
    public RealmList<MemberRecord> getMembers() { return members; }
    public boolean isForeground() { return foreground; }
    public void setForeground(boolean foreground) { this.foreground = foreground; }
    public long getViewedAt() { return viewedAt; }
    public void setViewedAt(long viewedAt) { this.viewedAt = viewedAt; }
    public boolean isSharing() { return sharing; }
    public void setSharing(boolean sharing) { this.sharing = sharing; }
    public long getSharingDuration() { return sharingDuration; }
    public void setSharingDuration(long sharingDuration) { this.sharingDuration = sharingDuration; }
    public long getSharingExpiry() { return sharingExpiry; }
    public void setSharingExpiry(long sharingExpiry) { this.sharingExpiry = sharingExpiry; }
    public boolean isTracking() { return tracking; }
    public void setTracking(boolean tracking) { this.tracking = tracking; }
    public long getTrackingDuration() { return trackingDuration; }
    public void setTrackingDuration(long trackingDuration) { this.trackingDuration = trackingDuration; }
    public long getTrackingExpiry() { return trackingExpiry; }
    public void setTrackingExpiry(long trackingExpiry) { this.trackingExpiry = trackingExpiry; }
    public boolean isSignalOn() { return signalOn; }
    public void setSignalOn(boolean signalOn) { this.signalOn = signalOn; }
    public long getSignalDuration() { return signalDuration; }
    public void setSignalDuration(long signalDuration) { this.signalDuration = signalDuration; }
    public long getSignalExpiry() { return signalExpiry; }
    public void setSignalExpiry(long signalExpiry) { this.signalExpiry = signalExpiry; }
    /**
     * Returned by reference: callers hide or show a channel by adding or removing its id in this
     * list.
     */
    public RealmList<Long> getHiddenChannelIds() { return hiddenChannelIds; }
}
