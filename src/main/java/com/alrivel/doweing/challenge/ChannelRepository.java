/*
 * Runs each server call as an ApiBase Call on a RealmThread. The call pages through the results
 * with GroupApi.pages, stores each item through the cache classes and builds the list for the
 * caller. A Done adapter then hands that list to the caller's callback on the main thread,
 * together with the user or group it was given, after the queued writes are committed. load and
 * loadCached both read the result through groupsOf, so the server path and the local-only path
 * filter stored memberships the same way. load must commit() before groupsOf so that the
 * memberships it just wrote can be read back.
 */
package com.alrivel.doweing.challenge;

import app.api.model.Achievement;
import app.api.model.PageList;
import app.api.model.Task;
import app.api.model.User;
import app.client.core.api.ApiClient;
import app.sdk.core.api.data.ApiResult;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.callback.ChannelResultCallback;
import com.alrivel.doweing.challenge.callback.ChannelSubscribeCallback;
import com.alrivel.doweing.challenge.callback.GroupDataCallback;
import com.alrivel.doweing.challenge.callback.GroupDataListener;
import com.alrivel.doweing.challenge.callback.ResultCallback2;
import com.alrivel.doweing.challenge.query.ItemQuery;
import com.alrivel.doweing.db.MemberRecord;
import com.alrivel.doweing.model.filter.GroupFilter;

import org.json.JSONException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;

import io.realm.RealmQuery;

/**
 * A user's groups and channels on the server: the groups the user is in (a GroupFilter query
 * narrows them by type and keywords), a search over all groups, joining one, and the user's
 * missions and achievements. What the server answers is stored; the callback runs on the main
 * thread. loadCached hands over the stored groups without asking the server.
 */
public class ChannelRepository extends ApiBase {

    /**
     * Reads the user's groups from the server and stores them (with the user's role in each).
     */
    public static void load(final GroupInfo user, final ItemQuery query, final ResultCallback2<GroupInfo> callback) {
        // The name only labels the log lines and the parse-error message when the call fails.
        request("search_user_groups", new Call<ArrayList<Group2>>() {
            @Override
            ArrayList<Group2> run(final String token) throws Failure, JSONException, ParseException {
                // Collects every group id returned on any page, so the sweep below can tell which
                // stored memberships are stale; an id seen on two pages is counted once.
                HashSet<Long> ids = new HashSet<>();
                for (String page : GroupApi.pages(new GroupApi.Page() {
                    @Override
                    public ApiResult<String> get(String pageQuery) {
                        return ApiClient.searchUserGroups(token, String.valueOf(user.getId()), pageQuery);
                    }
                })) {
                    for (app.api.model.Group2 group : new PageList<>(page, app.api.model.Group2::new).items) {
                        ids.add(group.id);
                        // Updates the stored group if one exists, else creates it, and writes the
                        // user's role in it either way.
                        storeGroup(group, user);
                    }
                }
                // Groups the user is no longer in lose the membership here.
                for (MemberRecord each : memberships(user)) {
                    // Every stored membership whose group appeared on no page goes to
                    // GroupApi.removeMembership; if the server returns no groups at all, this
                    // applies to every membership the user has.
                    if (!ids.contains(each.getGroupId())) GroupApi.removeMembership(user, each.getGroupId());
                }
                // Without this commit the writes above are still queued, so groupsOf would read
                // the memberships as they were before this call.
                commit();
                // Storing kept every returned group, but the list handed back holds only those
                // that pass the query.
                return groupsOf(user, query);
            }
        }, new Done<ArrayList<Group2>>() {
            @Override
            public void onDone(ApiError error, ArrayList<Group2> groups) {
                // On failure the Call hands over null for groups, so the callback gets the error
                // and a null list.
                callback.onResult(error, user, groups);
            }
        });
    }

    public static void loadGroups(GroupInfo user, ItemQuery query, ResultCallback2<GroupInfo> callback) {
        load(user, query, callback);
    }

    /**
     * Hands over the user's stored groups.
     */
    public static void loadCached(final GroupInfo user, final ItemQuery query,
                                  final ResultCallback2<GroupInfo> callback) {
        // Never reads the token or calls the server; Local always hands Done a null error.
        query(new Local<ArrayList<Group2>>() {
            @Override
            ArrayList<Group2> read() {
                // Same filtering as the end of load, applied to whatever is stored right now.
                return groupsOf(user, query);
            }
        }, new Done<ArrayList<Group2>>() {
            @Override
            public void onDone(ApiError error, ArrayList<Group2> groups) {
                callback.onResult(error, user, groups);
            }
        });
    }

    public static void loadCachedGroups(GroupInfo user, ItemQuery query, ResultCallback2<GroupInfo> callback) {
        loadCached(user, query, callback);
    }

    /**
     * Searches every group on the server; the filter keeps the types and keywords asked for.
     */
    public static void queryGroups(final GroupInfo user, final GroupFilter filter,
                                   final ResultCallback2<GroupInfo> callback) {
        // Unlike load, this stores groups without a user, so no role or membership is written and
        // none is removed.
        request("search_groups", new Call<ArrayList<Group2>>() {
            @Override
            ArrayList<Group2> run(final String token) throws Failure, JSONException, ParseException {
                ArrayList<Group2> groups = new ArrayList<>();
                for (String page : GroupApi.pages(new GroupApi.Page() {
                    @Override
                    public ApiResult<String> get(String pageQuery) {
                        return ApiClient.searchGroups(token, pageQuery);
                    }
                })) {
                    for (app.api.model.Group2 group : new PageList<>(page, app.api.model.Group2::new).items) {
                        // A group the filter rejects is not stored at all; a null filter keeps
                        // every group.
                        if (filter == null || filter.acceptsGroup(GroupType.fromValue(group.type), group.name,
                                group.shortName)) {
                            groups.add(GroupApi.storeGroup(group));
                        }
                    }
                }
                return groups;
            }
        }, new Done<ArrayList<Group2>>() {
            @Override
            public void onDone(ApiError error, ArrayList<Group2> groups) {
                callback.onResult(error, user, groups);
            }
        });
    }

    /**
     * Reads the user again from the server and stores it.
     */
    public static void refresh(final GroupInfo user, final ChannelResultCallback<GroupInfo> callback) {
        request("get_user", new Call<GroupInfo>() {
            @Override
            GroupInfo run(String token) throws Failure, JSONException, ParseException {
                // data throws Failure on an unsuccessful result, so storeUser runs only with a
                // real response.
                User data = new User(data(ApiClient.getUser(token, String.valueOf(user.getId()), "")));
                GroupApi.storeUser(data, null);
                // Returns the same GroupInfo that was passed in; the fresh data reaches it only
                // through refresh() on the main thread.
                return user;
            }
        }, new Done<GroupInfo>() {
            @Override
            public void onDone(ApiError error, GroupInfo result) {
                // Runs even when the call failed, and the callback always gets the original user
                // object, not result, which is null on error.
                user.refresh();
                callback.onResult(error, user);
            }
        });
    }

    /**
     * Joins the user to the group (or asks to join it, as the group's type has it), then reads
     * the group again so the user's standing in it is stored.
     */
    public static <U extends GroupInfo, G extends Group2> void subscribe(final U user, final G group,
                                                                        final ChannelSubscribeCallback<U, G> callback) {
        request("add_group_user", new Call<G>() {
            @Override
            G run(String token) throws Failure, JSONException, ParseException {
                // The join's response text is discarded; if the join fails, data throws and the
                // group is not read again.
                data(ApiClient.addGroupUser(token, String.valueOf(group.getId()), String.valueOf(user.getId())));
                // Reading the group back after joining stores it with the user's current role in
                // it.
                storeGroup(new app.api.model.Group2(data(ApiClient.getGroupWithQuery(token,
                        String.valueOf(group.getId()), ""))), user);
                return group;
            }
        }, new Done<G>() {
            @Override
            public void onDone(ApiError error, G result) {
                // As in refresh, the group is rebound and passed to the callback whether or not
                // the call succeeded.
                group.refresh();
                callback.onResult(error, user, group);
            }
        });
    }

    /**
     * Reads the user's missions from the server and stores them.
     */
    public static void fetch(final GroupInfo user, final GroupDataListener<GroupInfo> callback) {
        request("list_user_missions", new Call<ArrayList<MissionProxy>>() {
            @Override
            ArrayList<MissionProxy> run(final String token) throws Failure, JSONException, ParseException {
                ArrayList<MissionProxy> list = new ArrayList<>();
                for (String page : GroupApi.pages(new GroupApi.Page() {
                    @Override
                    public ApiResult<String> get(String pageQuery) {
                        return ApiClient.listUserMissions(token, String.valueOf(user.getId()), pageQuery);
                    }
                })) {
                    // Each task is paired with whatever Challenge.findById returns for its
                    // challenge id.
                    for (Task task : new PageList<>(page, Task::new).items) {
                        Challenge challenge = Challenge.findById(task.challengeId);
                        MissionProxy item = MissionProxy.findById(task.id);
                        // An already stored mission is updated in place; an unknown one is
                        // created, and both end up in the returned list.
                        if (item != null) item.updateFrom(task, challenge, true);
                        else item = MissionProxy.create(task, challenge, true);
                        list.add(item);
                    }
                }
                // No commit() here: the list holds the proxies themselves, and their queued writes
                // are committed when the call ends.
                return list;
            }
        }, new Done<ArrayList<MissionProxy>>() {
            @Override
            public void onDone(ApiError error, ArrayList<MissionProxy> list) {
                callback.onResult(error, user, list);
            }
        });
    }

    /**
     * Reads the user's achievements from the server and stores them.
     */
    public static void fetch(final GroupInfo user, final GroupDataCallback<GroupInfo> callback) {
        // Differs from the missions fetch only by its callback type; the request itself lives in
        // achievements(), which other package code can call with its own Done.
        achievements(user, new Done<ArrayList<AchievementCache>>() {
            @Override
            public void onDone(ApiError error, ArrayList<AchievementCache> list) {
                callback.onResult(error, user, list);
            }
        });
    }

    static void achievements(final GroupInfo user, Done<ArrayList<AchievementCache>> done) {
        request("search_user_achievements", new Call<ArrayList<AchievementCache>>() {
            @Override
            ArrayList<AchievementCache> run(final String token) throws Failure, JSONException, ParseException {
                ArrayList<AchievementCache> list = new ArrayList<>();
                for (String page : GroupApi.pages(new GroupApi.Page() {
                    @Override
                    public ApiResult<String> get(String pageQuery) {
                        return ApiClient.searchUserAchievements(token, String.valueOf(user.getId()), pageQuery);
                    }
                })) {
                    for (Achievement achievement : new PageList<>(page, Achievement::new).items) {
                        Challenge challenge = Challenge.findById(achievement.challengeId);
                        // Same update-or-create pattern as missions, keyed by the achievement id.
                        AchievementCache item = AchievementCache.findById(achievement.id);
                        if (item != null) item.updateFrom(achievement, challenge, true);
                        else item = AchievementCache.fromSocialAchievement(achievement, challenge, true);
                        list.add(item);
                    }
                }
                return list;
            }
        }, done);
    }

    /** Stores the group with the user's role in it. */
    private static Group2 storeGroup(app.api.model.Group2 group, GroupInfo user) {
        // A found group is updated and returned as it is; only an unknown id leads to create.
        Group2 item = Group2.findById(group.id, null);
        if (item != null) {
            item.updateFrom(group, user);
            return item;
        }
        return Group2.create(group, user);
    }

    private static Iterable<MemberRecord> memberships(GroupInfo user) {
        // Matches every MemberRecord with this user id across all groups, read through the calling
        // thread's own Realm from AppCleaner.
        RealmQuery<MemberRecord> query = AppCleaner.getRealm().where(MemberRecord.class);
        query.equalTo("userId", Long.valueOf(user.getId()));
        return query.findAll();
    }

    /** The stored groups the user is in that pass the query (a GroupFilter; other queries pass all). */
    private static ArrayList<Group2> groupsOf(GroupInfo user, ItemQuery query) {
        ArrayList<Group2> groups = new ArrayList<>();
        for (MemberRecord each : memberships(user)) {
            // A membership whose group has no stored record is skipped, so the list never holds
            // nulls.
            Group2 group = Group2.findById(each.getGroupId(), null);
            if (group == null) continue;
            // instanceof is false for null, so a null query or any query other than a GroupFilter
            // keeps every stored group; for example, three memberships with one rejected by the
            // filter give a list of two.
            if (query instanceof GroupFilter && !((GroupFilter) query).acceptsGroup(group.getType(), group.getName(),
                    group.getShortName())) continue;
            groups.add(group);
        }
        return groups;
    }
}
