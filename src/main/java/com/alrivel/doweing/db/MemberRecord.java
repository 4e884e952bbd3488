package com.alrivel.doweing.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record of one user's membership in one group, with the role the server gave (the "role"
 * of a User inside a group's user list). Keyed by "groupId:userId". Setting the group also puts
 * the membership into that group's member list.
 */
public class MemberRecord extends RealmObject {
    @PrimaryKey
    private String key;
    private long groupId;
    private long userId;
    private String role;
    private GroupInfoRecord user;
    private GroupRecord group;

    public MemberRecord() {
    }

    public MemberRecord(long groupId, long userId, String role) {
        this.key = keyOf(groupId, userId);
        this.groupId = groupId;
        this.userId = userId;
        this.role = role;
    }

    public static String keyOf(long groupId, long userId) {
        return groupId + ":" + userId;
    }

    public String getKey() { return key; }
    public long getGroupId() { return groupId; }
    public long getUserId() { return userId; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public GroupInfoRecord getUser() { return user; }
    public void setUser(GroupInfoRecord user) { this.user = user; }

    public GroupRecord getGroup() { return group; }

    public void setGroup(GroupRecord group) {
        if (this.group == group) return;
        if (this.group != null) this.group.getMembers().remove(this);
        this.group = group;
        if (group != null && !group.getMembers().contains(this)) group.getMembers().add(this);
    }
}
