package com.alrivel.doweing.challenge;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.callback.AchievementListCallback;
import com.alrivel.doweing.challenge.callback.ContactListCallback;

import java.util.ArrayList;

/**
 * What a user reaches on the server: the other users (contacts) and the user's achievements.
 * What the server answers is stored; the callback runs on the main thread.
 */
public class UserApi extends ApiBase {

    public static void load(final GroupInfo user, final ContactListCallback<GroupInfo> callback) {
        GroupRepository.users(new Done<ArrayList<GroupInfo>>() {
            @Override
            public void onDone(ApiError error, ArrayList<GroupInfo> users) {
                callback.onResult(error, user, users != null ? new ArrayList<Contact>(users) : null);
            }
        });
    }

    public static void load(final GroupInfo user, final AchievementListCallback<GroupInfo> callback) {
        ChannelRepository.achievements(user, new Done<ArrayList<AchievementCache>>() {
            @Override
            public void onDone(ApiError error, ArrayList<AchievementCache> list) {
                callback.onResult(error, user, list);
            }
        });
    }
}
