package com.alrivel.doweing.challenge;

import com.alrivel.doweing.AppPreferences;

/**
 * The signed-in account: the current user's id, the current group info and the default group
 * info to fall back to. The ids are stored in AppPreferences, so they survive a restart; the group
 * infos are read from the local store by id. Null means nothing is set (nobody signed in).
 */
public class SettingsHelper {

    private static final String KEY_USER_ID = "current_user_id";
    private static final String KEY_CURRENT_GROUP_ID = "current_group_id";
    private static final String KEY_DEFAULT_GROUP_ID = "default_group_id";

    private static SettingsHelper instance;

    private GroupInfo currentGroup;
    private GroupInfo defaultGroup;

    public static synchronized SettingsHelper getInstance() {
        if (instance == null) {
            instance = new SettingsHelper();
        }
        return instance;
    }

    public Long getUserId() {
        return AppPreferences.contains(KEY_USER_ID) ? AppPreferences.getLong(KEY_USER_ID, 0L) : null;
    }

    public Long getCurrentUserId() {
        return getUserId();
    }

    public void setUserId(Long userId) {
        store(KEY_USER_ID, userId);
    }

    public synchronized GroupInfo getCurrentGroup() {
        if (currentGroup == null) {
            currentGroup = load(KEY_CURRENT_GROUP_ID);
        }
        return currentGroup;
    }

    public GroupInfo getGroupInfo() {
        return getCurrentGroup();
    }

    public synchronized void setCurrentGroup(GroupInfo group) {
        currentGroup = group;
        store(KEY_CURRENT_GROUP_ID, group != null ? group.getId() : null);
    }

    /**
     * Falls back to the current group when no default group is set.
     */
    public synchronized GroupInfo getDefaultGroup() {
        if (defaultGroup == null) {
            defaultGroup = load(KEY_DEFAULT_GROUP_ID);
        }
        return defaultGroup != null ? defaultGroup : getCurrentGroup();
    }

    public synchronized void setDefaultGroup(GroupInfo group) {
        defaultGroup = group;
        store(KEY_DEFAULT_GROUP_ID, group != null ? group.getId() : null);
    }

    private static GroupInfo load(String key) {
        if (!AppPreferences.contains(key)) return null;
        return GroupInfo.findById(AppPreferences.getLong(key, 0L));
    }

    private static void store(String key, Long id) {
        if (id == null) {
            AppPreferences.remove(key);
        } else {
            AppPreferences.putLong(key, id);
        }
    }
}
