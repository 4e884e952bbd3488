package com.alrivel.doweing.challenge;

import android.content.Context;

import app.api.model.User;

import com.alrivel.doweing.db.GroupInfoRecord;
import com.alrivel.doweing.db.GroupRecord;
import com.alrivel.doweing.db.MemberRecord;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Cache over one GroupInfoRecord: a user (server User). One found through a group carries that
 * group as its context (getGroupId); a Member is such a user with its standing and location.
 */
public class GroupInfo extends RealmBackedCache<GroupInfoRecord> implements MemberProfile, Contact {
    private long id;
    private String username;
    private String fullName;
    private String gender;
    private String birthday;
    private String locale;
    private String avatarUrl;
    private Certificate avatar;
    private long createdAt;
    private long updatedAt;
    private Long groupId;

    GroupInfo(GroupInfoRecord record, boolean addTxTask, Long groupId) {
        super(addTxTask, GroupInfoRecord.class, "id", record.getId(), record, groupId);
    }

    private static GroupInfoRecord findRecord(long id) {
        RealmQuery<GroupInfoRecord> query = AppCleaner.getRealm().where(GroupInfoRecord.class);
        query.equalTo("id", Long.valueOf(id));
        return query.findFirst();
    }

    static MemberRecord findMembership(long groupId, long userId) {
        RealmQuery<MemberRecord> query = AppCleaner.getRealm().where(MemberRecord.class);
        query.equalTo("key", MemberRecord.keyOf(groupId, userId));
        return query.findFirst();
    }

    /**
     * Returns null when no user has this id.
     */
    public static GroupInfo findById(long id) {
        GroupInfoRecord record = findRecord(id);
        return record != null ? new GroupInfo(record, true, null) : null;
    }

    /**
     * A user who is a member of the group comes back as a Member of it. A known user who is not
     * gives a plain GroupInfo, an unknown one null.
     */
    public static GroupInfo find(long userId, Group2 group) {
        GroupInfoRecord record = findRecord(userId);
        if (record == null) return null;
        if (group != null && findMembership(group.getId(), userId) != null) {
            return new Member(record, true, group.getId());
        }
        return new GroupInfo(record, true, null);
    }

    public static GroupInfo find(Long userId) {
        return userId != null ? find(userId, null) : null;
    }

    /**
     * The stored user, or a new one known only by its id, which the next write on this thread
     * stores. Must run on a PLIThread when the user is new.
     */
    public static GroupInfo create(long id, Group2 group) {
        GroupInfoRecord record = findRecord(id);
        if (record == null) {
            record = new GroupInfoRecord(id, null, null, null, null, null, null, 0, 0);
        }
        return new GroupInfo(record, true, group != null ? group.getId() : null);
    }

    /**
     * The stored user, or a stand-in known only by its id that is not stored. Safe on any thread.
     */
    public static GroupInfo createDefault(Long id) {
        GroupInfoRecord record = id != null ? findRecord(id) : null;
        if (record != null) return new GroupInfo(record, true, null);
        return new GroupInfo(new GroupInfoRecord(id != null ? id : -1, null, null, null, null, null, null, 0, 0),
                false, null);
    }

    public static GroupInfo fromId(long id) {
        return createDefault(id);
    }

    /**
     * Builds the user from the server object, then runs updateFrom, which also records the
     * membership when a group is given; the result is then a Member of that group.
     */
    public static GroupInfo create(final User user, Group2 group) {
        if (user == null) throw new IllegalArgumentException("user == null");
        GroupInfoRecord record = new GroupInfoRecord(user.id, user.username, user.fullName, user.gender,
                user.birthday, user.locale, user.avatarUrl, user.createdAt, user.updatedAt);
        GroupInfo res = group != null ? new Member(record, true, group.getId()) : new GroupInfo(record, true, null);
        res.updateFrom(user, group);
        return res;
    }

    @Override
    void bindFields(GroupInfoRecord record, Object[] args) {
        id = record.getId();
        username = record.getUsername();
        fullName = record.getFullName();
        gender = record.getGender();
        birthday = record.getBirthday();
        locale = record.getLocale();
        avatarUrl = record.getAvatarUrl();
        avatar = avatarUrl != null ? Certificate.fromUrl(avatarUrl) : null;
        createdAt = record.getCreatedAt();
        updatedAt = record.getUpdatedAt();
        groupId = (args != null && args.length > 0) ? (Long) args[0] : null;
    }

    /**
     * Queues one write per field that differs from the bound value, and the membership in the
     * group with the user's role there. Returns whether anything was queued.
     */
    boolean updateFrom(final User user, final Group2 group) {
        if (user == null) throw new IllegalArgumentException("user == null");
        boolean changed = false;
        if (!Objects.equals(username, user.username)) {
            addTransactionTask(new RealmTransaction<GroupInfoRecord>() {
                @Override
                public void execute(Realm realm, GroupInfoRecord record) {
                    record.setUsername(user.username);
                }
            });
            changed = true;
        }
        if (!Objects.equals(fullName, user.fullName)) {
            addTransactionTask(new RealmTransaction<GroupInfoRecord>() {
                @Override
                public void execute(Realm realm, GroupInfoRecord record) {
                    record.setFullName(user.fullName);
                }
            });
            changed = true;
        }
        if (!Objects.equals(gender, user.gender)) {
            addTransactionTask(new RealmTransaction<GroupInfoRecord>() {
                @Override
                public void execute(Realm realm, GroupInfoRecord record) {
                    record.setGender(user.gender);
                }
            });
            changed = true;
        }
        if (!Objects.equals(birthday, user.birthday)) {
            addTransactionTask(new RealmTransaction<GroupInfoRecord>() {
                @Override
                public void execute(Realm realm, GroupInfoRecord record) {
                    record.setBirthday(user.birthday);
                }
            });
            changed = true;
        }
        if (!Objects.equals(locale, user.locale)) {
            addTransactionTask(new RealmTransaction<GroupInfoRecord>() {
                @Override
                public void execute(Realm realm, GroupInfoRecord record) {
                    record.setLocale(user.locale);
                }
            });
            changed = true;
        }
        if (!Objects.equals(avatarUrl, user.avatarUrl)) {
            addTransactionTask(new RealmTransaction<GroupInfoRecord>() {
                @Override
                public void execute(Realm realm, GroupInfoRecord record) {
                    record.setAvatarUrl(user.avatarUrl);
                }
            });
            changed = true;
        }
        if (createdAt != user.createdAt || updatedAt != user.updatedAt) {
            addTransactionTask(new RealmTransaction<GroupInfoRecord>() {
                @Override
                public void execute(Realm realm, GroupInfoRecord record) {
                    record.setCreatedAt(user.createdAt);
                    record.setUpdatedAt(user.updatedAt);
                }
            });
            changed = true;
        }
        if (group != null) {
            changed |= updateMembership(group, user.role);
        }
        return changed;
    }

    /**
     * Records this user as a member of the group with the given role, creating the membership
     * when there is none. Nothing is queued when the stored role is already the same.
     */
    boolean updateMembership(final Group2 group, final String role) {
        MemberRecord membership = findMembership(group.getId(), id);
        if (membership != null && Objects.equals(membership.getRole(), role)) return false;
        final long userId = id;
        addTransactionTask(new RealmTransaction<GroupInfoRecord>() {
            @Override
            public void execute(Realm realm, GroupInfoRecord record) {
                RealmQuery<MemberRecord> query = realm.where(MemberRecord.class);
                query.equalTo("key", MemberRecord.keyOf(group.getId(), userId));
                MemberRecord stored = query.findFirst();
                if (stored == null) stored = realm.copyToRealm(new MemberRecord(group.getId(), userId, role));
                stored.setRole(role);
                stored.setUser(record);
                stored.setGroup(group.getRealmObject(realm));
            }
        });
        return true;
    }

    @Override
    public long getId() {
        return id;
    }

    public long getUserId() {
        return getId();
    }

    public long getAccountId() {
        return getId();
    }

    public long getMemberId() {
        return getId();
    }

    public long getCurrentUserId() {
        return getId();
    }

    /** The member a map focuses on for this user: the user themself. */
    public long getFocusedMemberId() {
        return getId();
    }

    /** The full name, or the user name when there is no full name. */
    @Override
    public String getName() {
        return fullName != null && !fullName.isEmpty() ? fullName : username;
    }

    public String getDisplayName() {
        return getName();
    }

    public String getUsername() {
        return username;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * The country of the user's locale ("zh_TW" or "zh-TW"), named in the language the context
     * shows; "" when the locale names no country.
     */
    public String getRegion(Context context) {
        if (locale == null) return "";
        String[] parts = locale.split("[_-]");
        if (parts.length < 2) return "";
        Locale shown = context.getResources().getConfiguration().locale;
        return new Locale(parts[0], parts[1]).getDisplayCountry(shown);
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    /** Null when the user has no avatar. */
    public Certificate getAvatar() {
        return avatar;
    }

    public Certificate getCertificate() {
        return getAvatar();
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /** The group this user was found through, or null. */
    public Long getGroupId() {
        return groupId;
    }

    /** Null when there is no group context or the group is not stored. */
    public String getGroupName() {
        Group2 group = groupId != null ? Group2.findById(groupId, null) : null;
        return group != null ? group.getName() : null;
    }

    /** The type of the group this user was found through, or null. */
    public GroupType getType() {
        Group2 group = groupId != null ? Group2.findById(groupId, null) : null;
        return group != null ? group.getType() : null;
    }

    /** The user ids of the members of the group this user was found through (empty without one). */
    public ArrayList<Long> getMemberIds() {
        ArrayList<Long> ids = new ArrayList<>();
        if (groupId == null) return ids;
        RealmQuery<GroupRecord> query = AppCleaner.getRealm().where(GroupRecord.class);
        query.equalTo("id", groupId);
        GroupRecord group = query.findFirst();
        if (group != null) {
            for (MemberRecord member : group.getMembers()) ids.add(member.getUserId());
        }
        return ids;
    }

    public void load() {
        refresh();
    }

    public void reload() {
        refresh();
    }

    public void validate() {
        refresh();
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "user[id: %d, name: %s, groupId: %d]", getId(), getName(), getGroupId());
    }
}
