package com.alrivel.doweing.challenge;

import app.api.model.PageList;
import app.api.model.User;
import app.client.core.api.ApiClient;
import app.sdk.core.api.data.ApiResult;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.callback.OnGroupLoadedCallback;

import org.json.JSONException;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * The app's groups as a whole: bringing the signed-in user's groups and their realtime channels
 * up to date, and the users that can be picked from.
 */
public class GroupRepository extends ApiBase {

    /**
     * Reads the user's groups again and brings the realtime subscriptions in line with them (see
     * SessionManager.init). Main thread.
     */
    public static void sync() {
        SessionManager.getInstance().init();
    }

    /**
     * Reads the users on the server and stores them; the callback gets them as list entries.
     */
    public static void loadMembers(final OnGroupLoadedCallback callback) {
        users(new Done<ArrayList<GroupInfo>>() {
            @Override
            public void onDone(ApiError error, ArrayList<GroupInfo> users) {
                callback.onGroupLoaded(error, users != null ? new ArrayList<MemberProfile>(users) : null);
            }
        });
    }

    static void users(Done<ArrayList<GroupInfo>> done) {
        request("search_users", new Call<ArrayList<GroupInfo>>() {
            @Override
            ArrayList<GroupInfo> run(final String token) throws Failure, JSONException, ParseException {
                ArrayList<Long> ids = new ArrayList<>();
                for (String page : GroupApi.pages(new GroupApi.Page() {
                    @Override
                    public ApiResult<String> get(String query) {
                        return ApiClient.searchUsers(token, query);
                    }
                })) {
                    for (User user : new PageList<>(page, User::new).items) {
                        ids.add(user.id);
                        GroupApi.storeUser(user, null);
                    }
                }
                commit();
                ArrayList<GroupInfo> users = new ArrayList<>();
                for (long id : ids) {
                    GroupInfo user = GroupInfo.findById(id);
                    if (user != null) users.add(user);
                }
                return users;
            }
        }, done);
    }
}
