package com.alrivel.doweing.challenge;

import com.alrivel.doweing.db.GroupInfoRecord;
import com.alrivel.doweing.db.MemberRecord;

import io.realm.Realm;

/**
 * A user within one group: the user's standing there (getStatus) and their last location fix.
 * The fix is kept in the user's record, so every Member of that user sees it after a rebind.
 */
public class Member extends MemberInfo implements Updatable {
    private MemberStatus status;
    private GeoPoint location;

    Member(GroupInfoRecord record, boolean addTxTask, long groupId) {
        super(record, addTxTask, groupId);
    }

    @Override
    void bindFields(GroupInfoRecord record, Object[] args) {
        super.bindFields(record, args);
        Long groupId = getGroupId();
        MemberRecord membership = groupId != null ? findMembership(groupId, record.getId()) : null;
        status = membership != null ? MemberStatus.fromValue(membership.getRole()) : MemberStatus.EMPTY;
        location = record.getLatitude() != null && record.getLongitude() != null
                ? new GeoPoint(record.getLatitude(), record.getLongitude(), record.getSpeed(), record.getHeading(), 0,
                        record.getLocationTime())
                : null;
    }

    public MemberStatus getStatus() {
        return status;
    }

    /** The last fix, or null when none is known. */
    public GeoPoint getLocation() {
        return location;
    }

    public GeoPoint getLastLocation() {
        return getLocation();
    }

    public GeoPoint getPosition() {
        return getLocation();
    }

    /**
     * Sets the fix this object shows, without storing it (for positions taken from the map or the
     * device). updateLocation stores one.
     */
    public void setLocation(UserLocation location) {
        this.location = location == null || location instanceof GeoPoint ? (GeoPoint) location
                : new GeoPoint(location.getLatitude(), location.getLongitude(), location.getSpeed(), 0, 0,
                        System.currentTimeMillis());
    }

    public void setLastLocation(UserLocation location) {
        setLocation(location);
    }

    /**
     * Shows the fix at once and queues storing it in the user's record. Must run on a PLIThread.
     */
    public void updateLocation(final GeoPoint point) {
        this.location = point;
        addTransactionTask(new RealmTransaction<GroupInfoRecord>() {
            @Override
            public void execute(Realm realm, GroupInfoRecord record) {
                record.setLocation(point.getLatitude(), point.getLongitude(), point.getSpeed(), point.getHeading(),
                        point.getTime());
            }
        });
    }

    public MediaFile getPhoto() {
        return getAvatar();
    }

    /**
     * A join request is handled once the stored membership is no longer EXPECTANT (approved,
     * declined or removed), even when this object still shows the old status.
     */
    public boolean isHandled() {
        Long groupId = getGroupId();
        MemberRecord membership = groupId != null ? findMembership(groupId, getId()) : null;
        return membership == null || MemberStatus.fromValue(membership.getRole()) != MemberStatus.EXPECTANT;
    }

    public boolean isHidden() {
        return isHandled();
    }

    /** Rebinds status and location from the stored records. */
    public void refreshVisibility() {
        refresh();
    }

    @Override
    public void update() {
        refresh();
    }
}
