/*
 * Keeps one stored group row together with a plain copy of its values. bindFields copies every
 * column into fields, so the getters read those copies without touching the realm. Every setter
 * only queues a RealmTransaction through addTransactionTask and does not write at once, so a
 * getter shows a setter's value only after the fields are bound again. The static factories look
 * the row up by primary key or build an unmanaged one, and all of them return through wrap.
 * updateFrom brings server data in: it compares the server group with the bound values, queues the
 * changed columns, then hands each nested item to its own type's create, updateFrom or delete.
 */
package com.alrivel.doweing.challenge;

import app.api.model.MapImage;
import app.api.model.Message2;
import app.api.model.Picture;
import app.api.model.Point2;
import app.api.model.Post;
import app.api.model.Post2;
import app.api.model.User;
import app.client.core.api.ApiClient;

import com.alrivel.doweing.db.ChatRecord;
import com.alrivel.doweing.db.GroupRecord;
import com.alrivel.doweing.db.MemberRecord;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Locale;
import java.util.Objects;

/**
 * Cache over one GroupRecord: a group (server Group2) as the current user sees it, with this
 * device's state for it (map open, location sharing, tracking, signal). Group3, Group and
 * MapGroup are further names for it; every group object is made as a MapGroup, so it can be
 * used under any of them.
 */
public class Group2 extends RealmBackedCache<GroupRecord> implements ChannelInfo, DataModel {
    /**
     * Primary key of the row; the cache base is keyed on it, and toString, getShareLink and the
     * chat query in hasNewMessage use it.
     */
    private long id;
    private Long categoryId;
    private GroupType type;
    private String name;
    private String shortName;
    private String description;
    private String avatarUrl;
    /**
     * Derived from avatarUrl in bindFields; it is not stored as a column of its own.
     */
    private Certificate avatar;
    private long createdAt;
    private long updatedAt;
    private String role;
    private boolean muted;
    private String status;
    /**
     * Computed from role and status together, so a change in either one changes what
     * getMemberStatus and isOwner report.
     */
    private MemberStatus memberStatus;
    /**
     * -1 means no member record with the owner role was found when the fields were bound.
     */
    private long ownerId;
    private boolean foreground;
    /**
     * Time of the last setForeground call. hasNewMessage treats chats created after it as new.
     */
    private long viewedAt;
    private boolean sharing;
    private long sharingDuration;
    private long sharingExpiry;
    private boolean tracking;
    private long trackingDuration;
    private long trackingExpiry;
    private boolean signalOn;
    private long signalDuration;
    private long signalExpiry;
    /**
     * A detached copy of the record's list. isChannelVisible reads it, and setChannelVisible
     * changes only the record.
     */
    private java.util.Set<Long> hiddenChannelIds;

    /**
     * The id is read from the record before super runs, so a null record fails here with a
     * NullPointerException. The base receives the class, the primary-key field name and the key.
     */
    Group2(GroupRecord record) {
        super(GroupRecord.class, "id", record.getId(), record);
    }

    /**
     * Every factory in this class returns through this method, so the concrete class of a group
     * object is decided only here.
     */
    static Group2 wrap(GroupRecord record) {
        return new MapGroup(record);
    }

    private static GroupRecord findRecord(long id, Realm realm) {
        // With a null realm the default realm from AppCleaner is queried. findFirst on the primary
        // key gives at most one row, or null.
        RealmQuery<GroupRecord> query = (realm != null ? realm : AppCleaner.getRealm()).where(GroupRecord.class);
        query.equalTo("id", Long.valueOf(id));
        return query.findFirst();
    }

    /**
     * Looks the group up in the given realm, or in the default one when realm is null. Returns
     * null when no group has this id.
     */
    public static Group2 findById(long id, Realm realm) {
        GroupRecord record = findRecord(id, realm);
        return record != null ? wrap(record) : null;
    }

    /**
     * The stored group, or a new one known only by its id, which the next write on this thread
     * stores. Must run on a PLIThread when the group is new.
     */
    public static Group2 create(long id, Realm realm) {
        GroupRecord record = findRecord(id, realm);
        // Only the id is known; every other column starts as null, 0 or false. A later updateFrom
        // or setter fills it in.
        if (record == null) {
            record = new GroupRecord(id, null, null, null, null, null, null, 0, 0, null, false, null);
        }
        return wrap(record);
    }

    /**
     * Builds the group from the server object, then runs updateFrom, which also stores the users,
     * points, routes, drawings, posts, messages, challenges and pictures the object carries.
     */
    public static Group2 create(app.api.model.Group2 group, GroupInfo user) {
        // Checked before the record is built, because the constructor call below reads group.id
        // and the other fields directly.
        if (group == null) throw new IllegalArgumentException("group == null");
        // The record is built from the same values that updateFrom then compares, so that call
        // mainly adds the membership and the nested lists.
        Group2 res = wrap(new GroupRecord(group.id, group.categoryId, group.type, group.name, group.shortName,
                group.description, group.avatarUrl, group.createdAt, group.updatedAt, group.role, group.muted,
                group.status));
        res.updateFrom(group, user);
        return res;
    }

    /**
     * Called with the managed or unmanaged record whenever the fields must be bound; it overwrites
     * every field. Nothing here re-reads the realm afterwards.
     */
    @Override
    void bindFields(GroupRecord record, Object[] args) {
        id = record.getId();
        categoryId = record.getCategoryId();
        type = GroupType.fromValue(record.getType());
        name = record.getName();
        shortName = record.getShortName();
        description = record.getDescription();
        avatarUrl = record.getAvatarUrl();
        // getAvatar stays null when the URL is null, so callers test it instead of relying on an
        // empty certificate.
        avatar = avatarUrl != null ? Certificate.fromUrl(avatarUrl) : null;
        createdAt = record.getCreatedAt();
        updatedAt = record.getUpdatedAt();
        role = record.getRole();
        muted = record.isMuted();
        status = record.getStatus();
        memberStatus = MemberStatus.of(role, status);
        // Reset before the scan, so binding again after the owner leaves gives -1 rather than the
        // old id.
        ownerId = -1;
        // Only the first member whose role maps to OWNER is taken; the break means any later owner
        // is ignored.
        for (MemberRecord member : record.getMembers()) {
            if (MemberStatus.fromValue(member.getRole()) == MemberStatus.OWNER) {
                ownerId = member.getUserId();
                break;
            }
        }
        foreground = record.isForeground();
        viewedAt = record.getViewedAt();
        sharing = record.isSharing();
        sharingDuration = record.getSharingDuration();
        sharingExpiry = record.getSharingExpiry();
        tracking = record.isTracking();
        trackingDuration = record.getTrackingDuration();
        trackingExpiry = record.getTrackingExpiry();
        signalOn = record.isSignalOn();
        signalDuration = record.getSignalDuration();
        signalExpiry = record.getSignalExpiry();
        // Bound from the super constructor, before any field initializer runs.
        hiddenChannelIds = new java.util.HashSet<>(record.getHiddenChannelIds());
    }

    /**
     * Queues the group's fields when any differs from the bound values, the user's membership
     * with the group's role when a user is given, and every item of the lists the object carries
     * (deleted ones are deleted). Returns whether anything was queued.
     */
    boolean updateFrom(final app.api.model.Group2 group, GroupInfo user) {
        // Checked first, because both the comparison and the nested lists read the server object's
        // fields.
        if (group == null) throw new IllegalArgumentException("group == null");
        boolean changed = false;
        // The type is compared through GroupType.fromValue, so two raw values that map to the same
        // GroupType count as equal. When any one of the eleven compared values differs, all eleven
        // are written together.
        if (!Objects.equals(categoryId, group.categoryId) || type != GroupType.fromValue(group.type)
                || !Objects.equals(name, group.name) || !Objects.equals(shortName, group.shortName)
                || !Objects.equals(description, group.description) || !Objects.equals(avatarUrl, group.avatarUrl)
                || createdAt != group.createdAt || updatedAt != group.updatedAt || !Objects.equals(role, group.role)
                || muted != group.muted || !Objects.equals(status, group.status)) {
            addTransactionTask(new RealmTransaction<GroupRecord>() {
                @Override
                public void execute(Realm realm, GroupRecord record) {
                    record.setCategoryId(group.categoryId);
                    // The raw server value is stored, not the GroupType; bindFields maps it again
                    // when the fields are next bound.
                    record.setType(group.type);
                    record.setName(group.name);
                    record.setShortName(group.shortName);
                    record.setDescription(group.description);
                    record.setAvatarUrl(group.avatarUrl);
                    record.setCreatedAt(group.createdAt);
                    record.setUpdatedAt(group.updatedAt);
                    record.setRole(group.role);
                    record.setMuted(group.muted);
                    record.setStatus(group.status);
                }
            });
            changed = true;
        }
        // user is null when nobody is signed in (see GroupApi.currentUser), and then no membership
        // is written.
        if (user != null) {
            changed |= user.updateMembership(this, group.role);
        }
        // A null list is skipped, so items a partial server object leaves out are not touched.
        // Users have no delete branch: each listed user is updated or created and linked to this
        // group.
        if (group.users != null) {
            for (User each : group.users.items) {
                GroupInfo item = GroupInfo.findById(each.id);
                if (item != null) changed |= item.updateFrom(each, this);
                else changed |= GroupInfo.create(each, this) != null;
            }
        }
        if (group.points != null) {
            for (Point2 each : group.points.items) {
                Pin item = Pin.findById(each.id);
                // A server item marked deleted removes the stored copy if there is one. If none is
                // stored, it is skipped rather than created. Routes, drawings, posts and messages
                // below follow the same three-way rule.
                if (each.deletedAt != null) {
                    if (item != null) changed |= item.delete();
                } else if (item != null) {
                    changed |= item.updateFrom(each, null, this);
                } else {
                    // Creation counts as a change only when create returns an object.
                    changed |= Pin.create(each, null, this) != null;
                }
            }
        }
        if (group.routes != null) {
            for (app.api.model.Route each : group.routes.items) {
                Route item = Route.findById(each.id);
                if (each.deletedAt != null) {
                    if (item != null) changed |= item.delete();
                } else if (item != null) {
                    changed |= item.updateFrom(each, null, this);
                } else {
                    changed |= Route.create(each, null, this) != null;
                }
            }
        }
        if (group.drawings != null) {
            for (MapImage each : group.drawings.items) {
                Drawing item = Drawing.findById(each.id);
                if (each.deletedAt != null) {
                    if (item != null) changed |= item.delete();
                } else if (item != null) {
                    changed |= item.updateFrom(each, null, this);
                } else {
                    changed |= Drawing.create(each, null, this) != null;
                }
            }
        }
        if (group.posts != null) {
            for (Post2 each : group.posts.items) {
                GroupPost item = GroupPost.findById(each.id);
                if (each.deletedAt != null) {
                    if (item != null) changed |= item.delete();
                } else if (item != null) {
                    changed |= item.updateFrom(each, null, this);
                } else {
                    changed |= GroupPost.create(each, null, this) != null;
                }
            }
        }
        if (group.messages != null) {
            for (Message2 each : group.messages.items) {
                Chat item = Chat.findById(each.id);
                if (each.deletedAt != null) {
                    if (item != null) changed |= item.delete();
                } else if (item != null) {
                    changed |= item.updateFrom(each, null, this);
                } else {
                    changed |= Chat.create(each, null, this) != null;
                }
            }
        }
        // Challenges and pictures have no deletedAt check; every listed one is updated or created.
        if (group.challenges != null) {
            for (Post each : group.challenges.items) {
                Challenge item = Challenge.findById(each.id);
                if (item != null) changed |= item.updateFrom(each, null, this);
                else changed |= Challenge.fromSocial(each, null, this) != null;
            }
        }
        if (group.pictures != null) {
            for (Picture each : group.pictures.items) {
                Certificate item = Certificate.findById(each.id);
                if (item != null) changed |= item.updateFrom(each, null, this);
                else changed |= Certificate.create(each, null, this) != null;
            }
        }
        // True when any of the steps above queued or created something, whether in this group or
        // in one of its items.
        return changed;
    }

    @Override
    public long getId() {
        return id;
    }

    public long getGroupId() {
        return getId();
    }

    public Long getCategoryId() {
        return categoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTitle() {
        return getName();
    }

    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }

    public String getSubtitle() {
        return getDescription();
    }

    public GroupType getType() {
        return type;
    }

    public GroupType getGroupType() {
        return getType();
    }

    public String getIconUrl() {
        return avatarUrl;
    }

    /** Null when the group has no avatar. */
    public Certificate getAvatar() {
        return avatar;
    }

    /**
     * Boxes the bound long, so the result is never null even for a row made only from an id (it is
     * 0 then).
     */
    public Long getUpdatedAt() {
        return updatedAt;
    }

    public boolean isMuted() {
        return muted;
    }

    /** The current user's standing in this group. */
    public MemberStatus getMemberStatus() {
        return memberStatus;
    }

    public MemberStatus getMyRole() {
        return getMemberStatus();
    }

    public MemberStatus getRole() {
        return getMemberStatus();
    }

    public MemberStatus getUserStatus() {
        return getMemberStatus();
    }

    public MemberStatus getSelfRole() {
        return getMemberStatus();
    }

    public MemberStatus getMemberRole() {
        return getMemberStatus();
    }

    /**
     * Compares the current user's own status; it does not compare ownerId with the user's id.
     */
    public boolean isOwner() {
        return getMemberStatus() == MemberStatus.OWNER;
    }

    /** The user id of the member whose role is owner, or -1 when none is known. */
    public long getOwnerId() {
        return ownerId;
    }

    public long getUserId() {
        return getOwnerId();
    }

    /** The personal group is the user's default one. */
    public boolean isDefault() {
        return type == GroupType.PERSONAL;
    }

    /**
     * Whether the channel's items show on this group's map: the map subscribes its content for a
     * channel linked this way and drops it otherwise (see setChannelVisible).
     */
    public boolean isSameGroup(Group2 group) {
        return isLinkedWith(group);
    }

    public boolean isLinkedWith(Group2 group) {
        // A null group gives false here instead of reaching isChannelVisible, which would throw on
        // group.getId().
        return group != null && isChannelVisible(group);
    }

    /** The group's web link. */
    public String getShareLink() {
        // Built only from the numeric id, so it works for a row that has nothing but its id.
        return ApiClient.groupUrl(String.valueOf(id));
    }

    /** Whether this group's map is the one open on this device. */
    public boolean isCurrent() {
        return foreground;
    }

    /** Whether a message newer than the last time this group's map was open is stored. */
    public boolean hasNewMessage() {
        // Scans every chat row of this group in the default realm. It stops at the first one
        // created after viewedAt. For example, with viewedAt 1000 and chats at 900 and 1200 it
        // returns true at the second; with no chats it returns false.
        RealmQuery<ChatRecord> query = AppCleaner.getRealm().where(ChatRecord.class);
        query.equalTo("groupId", Long.valueOf(id));
        for (ChatRecord chat : query.findAll()) {
            if (chat.getCreatedAt() > viewedAt) return true;
        }
        return false;
    }

    public boolean hasUnreadMessages() {
        return hasNewMessage();
    }

    /** Values a status notification shows for this group: its name and description. */
    public String getShareOption() {
        return getName();
    }

    public String getShareTarget() {
        return getDescription();
    }

    public String getLatitude() {
        return getShareOption();
    }

    public String getLongitude() {
        return getShareTarget();
    }

    public boolean isSharing() {
        return sharing;
    }

    public long getSharingExpiry() {
        return sharingExpiry;
    }

    public boolean isTracking() {
        return tracking;
    }

    public long getTrackingExpiry() {
        return trackingExpiry;
    }

    public boolean isSignalOn() {
        return signalOn;
    }

    public long getSignalExpiry() {
        return signalExpiry;
    }

    /**
     * Records whether this group's map is open; each change also stamps the time, which
     * hasNewMessage compares with. Must run on a PLIThread, as the other setters below.
     */
    public void setForeground(final boolean foreground) {
        // The time is taken when the method is called, not when the queued write runs. Both
        // opening and closing the map stamp viewedAt.
        final long now = System.currentTimeMillis();
        addTransactionTask(new RealmTransaction<GroupRecord>() {
            @Override
            public void execute(Realm realm, GroupRecord record) {
                record.setForeground(foreground);
                record.setViewedAt(now);
            }
        });
    }

    public void setActive(boolean active) {
        setForeground(active);
    }

    public void setViewing(boolean viewing) {
        setForeground(viewing);
    }

    /**
     * Each setter below queues one column. Nothing here derives an expiry from a duration or turns
     * a flag off when an expiry passes; each value is written only as given.
     */
    public void setSharing(final boolean sharing) {
        addTransactionTask(new RealmTransaction<GroupRecord>() {
            @Override
            public void execute(Realm realm, GroupRecord record) {
                record.setSharing(sharing);
            }
        });
    }

    public void setSharingDuration(final long duration) {
        addTransactionTask(new RealmTransaction<GroupRecord>() {
            @Override
            public void execute(Realm realm, GroupRecord record) {
                record.setSharingDuration(duration);
            }
        });
    }

    public void setShareDuration(long duration) {
        setSharingDuration(duration);
    }

    public void setSharingExpiry(final long expiry) {
        addTransactionTask(new RealmTransaction<GroupRecord>() {
            @Override
            public void execute(Realm realm, GroupRecord record) {
                record.setSharingExpiry(expiry);
            }
        });
    }

    public void setShareEndTime(long endTime) {
        setSharingExpiry(endTime);
    }

    public void setTracking(final boolean tracking) {
        addTransactionTask(new RealmTransaction<GroupRecord>() {
            @Override
            public void execute(Realm realm, GroupRecord record) {
                record.setTracking(tracking);
            }
        });
    }

    public void setTrackingDuration(final long duration) {
        addTransactionTask(new RealmTransaction<GroupRecord>() {
            @Override
            public void execute(Realm realm, GroupRecord record) {
                record.setTrackingDuration(duration);
            }
        });
    }

    public void setTrackingExpiry(final long expiry) {
        addTransactionTask(new RealmTransaction<GroupRecord>() {
            @Override
            public void execute(Realm realm, GroupRecord record) {
                record.setTrackingExpiry(expiry);
            }
        });
    }

    public void setSignalOn(final boolean signalOn) {
        addTransactionTask(new RealmTransaction<GroupRecord>() {
            @Override
            public void execute(Realm realm, GroupRecord record) {
                record.setSignalOn(signalOn);
            }
        });
    }

    public void setSignalDuration(final long duration) {
        addTransactionTask(new RealmTransaction<GroupRecord>() {
            @Override
            public void execute(Realm realm, GroupRecord record) {
                record.setSignalDuration(duration);
            }
        });
    }

    public void setSignalExpiry(final long expiry) {
        addTransactionTask(new RealmTransaction<GroupRecord>() {
            @Override
            public void execute(Realm realm, GroupRecord record) {
                record.setSignalExpiry(expiry);
            }
        });
    }

    /**
     * Shows or hides a channel's items on this group's map; the choice is stored with this group.
     * Must run on a PLIThread.
     */
    public void setChannelVisible(Group2 channel, final boolean visible) {
        // The id is read now, outside the transaction, so a null channel throws on the calling
        // thread before anything is queued.
        final long channelId = channel.getId();
        addTransactionTask(new RealmTransaction<GroupRecord>() {
            @Override
            public void execute(Realm realm, GroupRecord record) {
                // The id is removed before it is added again, so repeated hide calls leave at most
                // one copy, and showing only needs the removal.
                record.getHiddenChannelIds().remove(Long.valueOf(channelId));
                if (!visible) record.getHiddenChannelIds().add(channelId);
            }
        });
    }

    /**
     * Whether a channel's items show on this group's map (see setChannelVisible).
     */
    public boolean isChannelVisible(Group2 channel) {
        // Reads the bound copy, so the answer changes after setChannelVisible only once the fields
        // are bound again.
        return !hiddenChannelIds.contains(channel.getId());
    }

    @Override
    public void prepare() {
        // prepare, reload, load and validate all lead to the inherited refresh; none of them adds
        // steps of its own.
        refresh();
    }

    public void reload() {
        refresh();
    }

    public void load() {
        refresh();
    }

    public void validate() {
        refresh();
    }

    @Override
    public String toString() {
        // A fixed locale keeps the digits of the id the same whatever the device language is.
        return String.format(Locale.ENGLISH, "group[id: %d, name: %s, type: %s]", getId(), getName(), getType());
    }
}
