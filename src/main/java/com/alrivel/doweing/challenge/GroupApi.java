/*
 * Turns group content calls into server requests and local store updates through the request and
 * query helpers of ApiBase. Each item kind is one Kind constant that holds its request name and
 * knows how to fetch every page, drop stale rows, read stored rows back and cast the callback. The
 * many public overloads are told apart only by callback type, and all of them lead to list,
 * subscribe or unsubscribe. The create methods send one request, wrap the response in its API
 * model, store it through the shared store helpers, and pass the stored object to the callback
 * together with the group. Subscriptions live in one static list guarded by its own lock.
 */
package com.alrivel.doweing.challenge;

import app.api.model.MapImage;
import app.api.model.Message2;
import app.api.model.PageList;
import app.api.model.Point2;
import app.api.model.Post;
import app.api.model.Post2;
import app.api.model.User;
import app.client.core.api.ApiClient;
import app.sdk.core.api.data.ApiResult;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.callback.CreatePostCallback;
import com.alrivel.doweing.challenge.callback.CurrentGroup;
import com.alrivel.doweing.challenge.callback.DrawingList;
import com.alrivel.doweing.challenge.callback.GroupResultCallback;
import com.alrivel.doweing.challenge.callback.KickCallback;
import com.alrivel.doweing.challenge.callback.MediaCallback;
import com.alrivel.doweing.challenge.callback.MediaCallback2;
import com.alrivel.doweing.challenge.callback.MemberEntry;
import com.alrivel.doweing.challenge.callback.PinListListener;
import com.alrivel.doweing.challenge.callback.PinReloadListener;
import com.alrivel.doweing.challenge.callback.PointShareCallback;
import com.alrivel.doweing.challenge.callback.ResultCallback;
import com.alrivel.doweing.challenge.callback.RoleChangeCallback;
import com.alrivel.doweing.challenge.callback.RouteCreateCallback;
import com.alrivel.doweing.challenge.query.ItemQuery;
import com.alrivel.doweing.db.ChallengeRecord;
import com.alrivel.doweing.db.ChatRecord;
import com.alrivel.doweing.db.DrawingRecord;
import com.alrivel.doweing.db.GroupInfoRecord;
import com.alrivel.doweing.db.MemberRecord;
import com.alrivel.doweing.db.PinRecord;
import com.alrivel.doweing.db.PostRecord;
import com.alrivel.doweing.db.RouteRecord;
import com.alrivel.doweing.model.callback.CommentCallback;
import com.zenlavik.fnmapkit.model.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmQuery;

/**
 * A group's content on the server: its members, chats, pins, routes, drawings, posts and
 * challenges, and what is created in it.
 * <p>
 * A list call (load and its other names) reads every page of the group's items from the server,
 * stores them (items gone from the server are removed here too), and hands the callback the
 * stored items that pass the query (see ItemQuery; null passes all). loadCached hands over the
 * stored items without asking the server. A callback passed to subscribe is also handed the
 * items of the same kind whenever a later call reads them for that group, until unsubscribe.
 * Every callback runs on the main thread.
 */
public class GroupApi extends ApiBase {

    /**
     * Items asked for per page. A group with 250 items of one kind is read in three requests:
     * pages 1 and 2 with 100 items each, then page 3 with 50.
     */
    static final int PAGE_SIZE = 100;

    // ---- members ---------------------------------------------------------------------------

    public static <G extends Group2> void load(G group, CurrentGroup<G, Member> callback) {
        // Members take no query, so null is passed and read returns every stored member of the
        // group.
        list(MEMBERS, group, null, callback, true);
    }

    public static <G extends Group2> void loadCached(G group, CurrentGroup<G, Member> callback) {
        // fetch false skips the server entirely: nothing is read, removed or committed, and only
        // stored rows are read back.
        list(MEMBERS, group, null, callback, false);
    }

    public static <G extends Group2> void fetch(G group, CurrentGroup<G, Member> callback) {
        // This and the other names below reach the same server list call, with the same storing
        // and pruning.
        load(group, callback);
    }

    public static <G extends Group2> void refresh(G group, CurrentGroup<G, Member> callback) {
        load(group, callback);
    }

    public static <G extends Group2> void loadMembers(G group, CurrentGroup<G, Member> callback) {
        load(group, callback);
    }

    public static <G extends Group2> void fetchMembers(G group, CurrentGroup<G, Member> callback) {
        load(group, callback);
    }

    public static <G extends Group2> void reloadMembers(G group, CurrentGroup<G, Member> callback) {
        load(group, callback);
    }

    public static <G extends Group2> void requestMembers(G group, CurrentGroup<G, Member> callback) {
        load(group, callback);
    }

    public static <G extends Group2> void refreshMembers(G group, CurrentGroup<G, Member> callback) {
        load(group, callback);
    }

    public static <G extends Group2> void observeMembers(G group, CurrentGroup<G, Member> callback) {
        load(group, callback);
    }

    public static <G extends Group2> void subscribe(G group, CurrentGroup<G, Member> callback) {
        // The subscription is kept with a null query, and a server list runs at once, so the new
        // subscriber gets a first result straight away.
        subscribe(MEMBERS, group, null, callback);
    }

    public static <G extends Group2> void unsubscribe(G group, CurrentGroup<G, Member> callback) {
        unsubscribe(MEMBERS, group, callback);
    }

    // ---- chats (query flag: bulletins) -----------------------------------------------------

    public static <G extends Group2> void load(G group, ItemQuery query, PinListListener<G> callback) {
        // For chats, the query's flag filter is matched against each row's announcement flag; see
        // CHATS.read.
        list(CHATS, group, query, callback, true);
    }

    public static <G extends Group2> void loadCached(G group, ItemQuery query, PinListListener<G> callback) {
        list(CHATS, group, query, callback, false);
    }

    public static <G extends Group2> void fetch(G group, ItemQuery query, PinListListener<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void refresh(G group, ItemQuery query, PinListListener<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void fetchItems(G group, ItemQuery query, PinListListener<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void subscribe(G group, ItemQuery query, PinListListener<G> callback) {
        subscribe(CHATS, group, query, callback);
    }

    public static <G extends Group2> void unsubscribe(G group, ItemQuery query, PinListListener<G> callback) {
        // The query is ignored here: a subscription is matched by kind, by the same callback
        // object and by group id.
        unsubscribe(CHATS, group, callback);
    }

    // ---- pins ------------------------------------------------------------------------------

    public static <G extends Group2> void load(G group, ItemQuery query, PinReloadListener<G> callback) {
        // Pins also pass the query's place test, on each pin's own coordinates.
        list(PINS, group, query, callback, true);
    }

    public static <G extends Group2> void loadCached(G group, ItemQuery query, PinReloadListener<G> callback) {
        list(PINS, group, query, callback, false);
    }

    public static <G extends Group2> void fetch(G group, ItemQuery query, PinReloadListener<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void refresh(G group, ItemQuery query, PinReloadListener<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void fetchItems(G group, ItemQuery query, PinReloadListener<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void fetchRoutes(G group, ItemQuery query, PinReloadListener<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void subscribe(G group, ItemQuery query, PinReloadListener<G> callback) {
        subscribe(PINS, group, query, callback);
    }

    public static <G extends Group2> void unsubscribe(G group, ItemQuery query, PinReloadListener<G> callback) {
        unsubscribe(PINS, group, callback);
    }

    // ---- routes ----------------------------------------------------------------------------

    public static <G extends Group2> void load(G group, ItemQuery query, DrawingList<G> callback) {
        // Routes pass the place test when any one of their points is inside the query bounds.
        list(ROUTES, group, query, callback, true);
    }

    public static <G extends Group2> void loadCached(G group, ItemQuery query, DrawingList<G> callback) {
        list(ROUTES, group, query, callback, false);
    }

    public static <G extends Group2> void fetch(G group, ItemQuery query, DrawingList<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void refresh(G group, ItemQuery query, DrawingList<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void fetchItems(G group, ItemQuery query, DrawingList<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void fetchDrawings(G group, ItemQuery query, DrawingList<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void subscribe(G group, ItemQuery query, DrawingList<G> callback) {
        subscribe(ROUTES, group, query, callback);
    }

    public static <G extends Group2> void unsubscribe(G group, ItemQuery query, DrawingList<G> callback) {
        unsubscribe(ROUTES, group, callback);
    }

    // ---- drawings --------------------------------------------------------------------------

    public static <G extends Group2> void load(G group, ItemQuery query, CommentCallback<G> callback) {
        // Drawings pass the place test on their top-left corner only.
        list(DRAWINGS, group, query, callback, true);
    }

    public static <G extends Group2> void loadCached(G group, ItemQuery query, CommentCallback<G> callback) {
        list(DRAWINGS, group, query, callback, false);
    }

    public static <G extends Group2> void fetch(G group, ItemQuery query, CommentCallback<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void refresh(G group, ItemQuery query, CommentCallback<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void fetchItems(G group, ItemQuery query, CommentCallback<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void fetchNotes(G group, ItemQuery query, CommentCallback<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void subscribe(G group, ItemQuery query, CommentCallback<G> callback) {
        subscribe(DRAWINGS, group, query, callback);
    }

    public static <G extends Group2> void unsubscribe(G group, ItemQuery query, CommentCallback<G> callback) {
        unsubscribe(DRAWINGS, group, callback);
    }

    // ---- posts -----------------------------------------------------------------------------

    public static <G extends Group2> void load(G group, ItemQuery query, MediaCallback2<G> callback) {
        // Posts have no place test; only the user, time, title and shown checks of the query
        // apply.
        list(POSTS, group, query, callback, true);
    }

    public static <G extends Group2> void loadCached(G group, ItemQuery query, MediaCallback2<G> callback) {
        list(POSTS, group, query, callback, false);
    }

    public static <G extends Group2> void fetch(G group, ItemQuery query, MediaCallback2<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void refresh(G group, ItemQuery query, MediaCallback2<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void fetchMedia(G group, ItemQuery query, MediaCallback2<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void subscribe(G group, ItemQuery query, MediaCallback2<G> callback) {
        subscribe(POSTS, group, query, callback);
    }

    public static <G extends Group2> void unsubscribe(G group, ItemQuery query, MediaCallback2<G> callback) {
        unsubscribe(POSTS, group, callback);
    }

    // ---- challenges ------------------------------------------------------------------------

    public static <G extends Group2> void load(G group, ItemQuery query, MemberEntry<G> callback) {
        // Challenges are matched by creation time and title, and every stored challenge counts as
        // shown.
        list(CHALLENGES, group, query, callback, true);
    }

    public static <G extends Group2> void loadCached(G group, ItemQuery query, MemberEntry<G> callback) {
        list(CHALLENGES, group, query, callback, false);
    }

    public static <G extends Group2> void fetch(G group, ItemQuery query, MemberEntry<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void refresh(G group, ItemQuery query, MemberEntry<G> callback) {
        load(group, query, callback);
    }

    public static <G extends Group2> void queryDrawings(G group, ItemQuery query, MemberEntry<G> callback) {
        load(group, query, callback);
    }

    // ---- one group and what is created in it -----------------------------------------------

    /**
     * Reads one group from the server and stores it.
     */
    @SuppressWarnings("unchecked")
    public static <G extends Group2> void getGroup(final Long groupId, final GroupResultCallback<G> callback) {
        // The group is asked for with an empty query string. storeGroup updates the cached object
        // or creates one, and the result is passed on after an unchecked cast to the caller's
        // type.
        request("get_group", new Call<Group2>() {
            @Override
            Group2 run(String token) throws Failure, JSONException, ParseException {
                app.api.model.Group2 group = new app.api.model.Group2(
                        data(ApiClient.getGroupWithQuery(token, String.valueOf(groupId), "")));
                return storeGroup(group);
            }
        }, new Done<Group2>() {
            @Override
            public void onDone(ApiError error, Group2 group) {
                callback.onResult(error, (G) group);
            }
        });
    }

    /**
     * Creates a pin at location. params holds the settings of a speed camera, audio guide or
     * check-in pin (null for the others).
     */
    public static <G extends Group2> void createPin(final G group, final PinType type, final String title,
                                                    final String description, final String emoji,
                                                    final GeoPoint location, final String params,
                                                    final PointShareCallback<G> callback) {
        request("create_point", new Call<Pin>() {
            @Override
            Pin run(String token) throws Failure, JSONException, ParseException {
                // The type is sent as its server value together with the location's latitude and
                // longitude. The server's answer, not the arguments, is what gets stored under
                // this group.
                Point2 point = new Point2(data(ApiClient.createPoint(token, String.valueOf(group.getId()),
                        type.getValue(), emoji, title, description, location.latitude, location.longitude,
                        params)));
                // The returned pin is the stored object, so it is the same one a later list call
                // reads back.
                return storePin(point, group);
            }
        }, new Done<Pin>() {
            @Override
            public void onDone(ApiError error, Pin pin) {
                callback.onResult(error, group, pin);
            }
        });
    }

    /**
     * Creates a post; cover is the URL (or file name) of an uploaded picture, or null.
     */
    public static <G extends Group2> void createPost(final G group, final String title, final String content,
                                                     final String cover, final CreatePostCallback<G> callback) {
        request("create_post", new Call<GroupPost>() {
            @Override
            GroupPost run(String token) throws Failure, JSONException, ParseException {
                // title, content and cover are sent as given; the stored post comes from the
                // server's answer.
                Post2 post = new Post2(data(ApiClient.createPost(token, String.valueOf(group.getId()), title,
                        content, cover)));
                return storePost(post, group);
            }
        }, new Done<GroupPost>() {
            @Override
            public void onDone(ApiError error, GroupPost post) {
                callback.onResult(error, group, post);
            }
        });
    }

    /**
     * Creates a route through points (in order).
     */
    public static <G extends Group2> void createRoute(final G group, final String title, final String description,
                                                      final Integer trackingDuration, final String color,
                                                      final List<GeoPoint> points,
                                                      final RouteCreateCallback<G> callback) {
        request("create_route", new Call<Route>() {
            @Override
            Route run(String token) throws Failure, JSONException, ParseException {
                // points are turned into the JSON text that coordinates builds, so their order is
                // kept in the request.
                app.api.model.Route route = new app.api.model.Route(data(ApiClient.createRoute(token,
                        String.valueOf(group.getId()), title, description, trackingDuration, color,
                        coordinates(points))));
                return storeRoute(route, group);
            }
        }, new Done<Route>() {
            @Override
            public void onDone(ApiError error, Route route) {
                callback.onResult(error, group, route);
            }
        });
    }

    public static <G extends Group2> void createRoute(G group, String title, String description,
                                                      Integer trackingDuration, String color, GeoPoint[] points,
                                                      RouteCreateCallback<G> callback) {
        // Arrays.asList wraps the array without copying it, and the list overload reads it in
        // order.
        createRoute(group, title, description, trackingDuration, color, Arrays.asList(points), callback);
    }

    /**
     * Changes the group's name and description (a null one stays as it is) and stores the answer.
     */
    @SuppressWarnings("unchecked")
    public static <G extends Group2> void updateGroup(final G group, final String name, final String description,
                                                     final GroupResultCallback<G> callback) {
        request("update_group", new Call<Group2>() {
            @Override
            Group2 run(String token) throws Failure, JSONException, ParseException {
                // Only name and description are passed; the other three changeable fields of the
                // call are sent as null.
                return storeGroup(new app.api.model.Group2(data(ApiClient.updateGroup(token,
                        String.valueOf(group.getId()), name, null, null, description, null))));
            }
        }, new Done<Group2>() {
            @Override
            public void onDone(ApiError error, Group2 result) {
                // The caller's object is bound again even on failure. On success the callback gets
                // the stored result, and on failure it gets this refreshed group.
                group.refresh();
                callback.onResult(error, error == null ? (G) result : group);
            }
        });
    }

    /**
     * Creates a drawing from an uploaded picture (its file name, or its URL, whose last part is the
     * name) placed by three corners.
     */
    public static <G extends Group2> void createDrawing(final G group, final String fileName, final GeoPoint topLeft,
                                                        final GeoPoint topRight, final GeoPoint bottomLeft,
                                                        final ResultCallback<G> callback) {
        request("create_drawing", new Call<Drawing>() {
            @Override
            Drawing run(String token) throws Failure, JSONException, ParseException {
                // Only the part after the last slash is sent: "a/b/c.png" becomes "c.png". A name
                // with no slash gives lastIndexOf -1 and is sent whole.
                MapImage image = new MapImage(data(ApiClient.createDrawing(token, String.valueOf(group.getId()),
                        fileName.substring(fileName.lastIndexOf('/') + 1), topLeft.latitude, topLeft.longitude, topRight.latitude, topRight.longitude,
                        bottomLeft.latitude, bottomLeft.longitude)));
                return storeDrawing(image, group);
            }
        }, new Done<Drawing>() {
            @Override
            public void onDone(ApiError error, Drawing drawing) {
                callback.onResult(error, group, drawing);
            }
        });
    }

    /**
     * Sends a chat: a text (content), or a picture, video or voice uploaded before (fileName). A
     * bulletin is an announcement.
     */
    public static <G extends Group2> void sendChat(final G group, final boolean bulletin, final ChatSendType type,
                                                   final String content, final String fileName,
                                                   final MediaCallback<G> callback) {
        request("create_message", new Call<Chat>() {
            @Override
            Chat run(String token) throws Failure, JSONException, ParseException {
                // type goes as its server value, and the bulletin flag as 1 or 0.
                Message2 message = new Message2(data(ApiClient.createMessage(token, String.valueOf(group.getId()),
                        type.getValue(), content, fileName, bulletin ? 1 : 0)));
                return storeChat(message, group);
            }
        }, new Done<Chat>() {
            @Override
            public void onDone(ApiError error, Chat chat) {
                callback.onResult(error, group, chat);
            }
        });
    }

    public static <G extends Group2> void sendMessage(G group, boolean bulletin, ChatSendType type, String content,
                                                      String fileName, MediaCallback<G> callback) {
        sendChat(group, bulletin, type, content, fileName, callback);
    }

    /**
     * Takes a member out of the group.
     */
    public static <G extends Group2, M extends GroupInfo> void removeMember(final G group, final M member,
                                                                           final KickCallback<G, M> callback) {
        request("remove_group_user", new Call<M>() {
            @Override
            M run(String token) throws Failure {
                // The response body is only checked. The local membership is removed only once
                // data returns without throwing, so a failed call leaves it in place.
                data(ApiClient.removeGroupUser(token, String.valueOf(group.getId()),
                        String.valueOf(member.getId())));
                removeMembership(member, group.getId());
                return member;
            }
        }, new Done<M>() {
            @Override
            public void onDone(ApiError error, M result) {
                callback.onComplete(error, group, result);
            }
        });
    }

    /**
     * Gives a member a role in the group.
     */
    public static <G extends Group2, M extends GroupInfo> void setMemberRole(final G group, final M member,
                                                                            final GroupRoles.MemberStatus role,
                                                                            final RoleChangeCallback<G, M> callback) {
        // The role is cast before the request, on the calling thread, so role must be a
        // MemberStatus; its server value is what the request and the local update both use.
        final String value = ((MemberStatus) role).getValue();
        request("set_group_user_role", new Call<M>() {
            @Override
            M run(String token) throws Failure {
                data(ApiClient.setGroupUserRole(token, String.valueOf(group.getId()),
                        String.valueOf(member.getId()), value));
                // The member's stored membership takes the new role only after the server accepted
                // it.
                member.updateMembership(group, value);
                return member;
            }
        }, new Done<M>() {
            @Override
            public void onDone(ApiError error, M result) {
                callback.onComplete(error, group, result);
            }
        });
    }

    // ---- the kinds of a group's items ------------------------------------------------------

    /**
     * One kind of a group's items: how its pages are read from the server and stored, how the
     * stored ones are read back, and how a callback is handed them.
     */
    private abstract static class Kind<X> {
        /**
         * Request name handed to request for the list call of this kind.
         */
        final String name;

        Kind(String name) {
            this.name = name;
        }

        /** Reads every page from the server and stores the items; returns the ids read. */
        abstract HashSet<Long> fetch(String token, Group2 group) throws Failure, JSONException, ParseException;

        /** Removes the stored items of the group that the server no longer has. */
        abstract void removeOthers(Group2 group, HashSet<Long> ids);

        abstract ArrayList<X> read(Group2 group, ItemQuery query);

        /**
         * Casts the untyped callback to this kind's listener type; list and subscriptions store
         * callbacks as Object.
         */
        abstract void deliver(Object callback, ApiError error, Group2 group, ArrayList<X> list);
    }

    private static final Kind<Member> MEMBERS = new Kind<Member>("search_group_users") {
        @Override
        HashSet<Long> fetch(final String token, final Group2 group) throws Failure, JSONException, ParseException {
            // Ids of every item on every page. removeOthers keeps these and drops the rest of the
            // group's stored items of the kind.
            HashSet<Long> ids = new HashSet<>();
            for (String page : pages(new Page() {
                @Override
                public ApiResult<String> get(String query) {
                    return ApiClient.searchGroupUsers(token, String.valueOf(group.getId()), query);
                }
            })) {
                // Each user is stored with a membership in this group through storeUser.
                for (User user : new PageList<>(page, User::new).items) {
                    ids.add(user.id);
                    storeUser(user, group);
                }
            }
            return ids;
        }

        @Override
        void removeOthers(Group2 group, HashSet<Long> ids) {
            // Only membership rows of this group are checked. A missing user is removed from this
            // group only, not deleted as a user.
            RealmQuery<MemberRecord> query = AppCleaner.getRealm().where(MemberRecord.class);
            query.equalTo("groupId", Long.valueOf(group.getId()));
            for (MemberRecord each : query.findAll()) {
                if (ids.contains(each.getUserId())) continue;
                GroupInfo user = GroupInfo.findById(each.getUserId());
                // A membership whose user has no stored user object is left as it is.
                if (user != null) removeMembership(user, group.getId());
            }
        }

        @Override
        ArrayList<Member> read(Group2 group, ItemQuery query) {
            ArrayList<Member> list = new ArrayList<>();
            RealmQuery<MemberRecord> records = AppCleaner.getRealm().where(MemberRecord.class);
            records.equalTo("groupId", Long.valueOf(group.getId()));
            for (MemberRecord each : records.findAll()) {
                // find may give an object that is not a Member, or null; instanceof drops both
                // from the list.
                GroupInfo user = GroupInfo.find(each.getUserId(), group);
                if (user instanceof Member) list.add((Member) user);
            }
            return list;
        }

        @Override
        @SuppressWarnings("unchecked")
        void deliver(Object callback, ApiError error, Group2 group, ArrayList<Member> list) {
            ((CurrentGroup<Group2, Member>) callback).onResult(error, group, list);
        }
    };

    private static final Kind<Chat> CHATS = new Kind<Chat>("search_group_messages") {
        @Override
        HashSet<Long> fetch(final String token, final Group2 group) throws Failure, JSONException, ParseException {
            HashSet<Long> ids = new HashSet<>();
            for (String page : pages(new Page() {
                @Override
                public ApiResult<String> get(String query) {
                    return ApiClient.searchGroupMessages(token, String.valueOf(group.getId()), query);
                }
            })) {
                for (Message2 message : new PageList<>(page, Message2::new).items) {
                    ids.add(message.id);
                    storeChat(message, group);
                }
            }
            return ids;
        }

        @Override
        void removeOthers(Group2 group, HashSet<Long> ids) {
            // Only chats with positive ids can be removed here.
            for (ChatRecord each : records(ChatRecord.class, group)) {
                // Chats written here and not yet sent have local (negative) ids.
                if (each.getId() > 0 && !ids.contains(each.getId())) new Chat(each).delete();
            }
        }

        @Override
        ArrayList<Chat> read(Group2 group, ItemQuery query) {
            // Null when nobody is signed in; it is passed to the query as it is.
            Long userId = SettingsHelper.getInstance().getUserId();
            ArrayList<Chat> list = new ArrayList<>();
            for (ChatRecord each : records(ChatRecord.class, group)) {
                // A chat has no title, so null is passed for it, and every chat counts as shown.
                if (query == null || (query.acceptsFlag(each.isAnnouncement())
                        && query.accepts(userId, each.getUserId(), each.getCreatedAt(), null, true))) {
                    list.add(new Chat(each));
                }
            }
            return list;
        }

        @Override
        @SuppressWarnings("unchecked")
        void deliver(Object callback, ApiError error, Group2 group, ArrayList<Chat> list) {
            ((PinListListener<Group2>) callback).onResult(error, group, list);
        }
    };

    private static final Kind<Pin> PINS = new Kind<Pin>("search_group_points") {
        @Override
        HashSet<Long> fetch(final String token, final Group2 group) throws Failure, JSONException, ParseException {
            HashSet<Long> ids = new HashSet<>();
            for (String page : pages(new Page() {
                @Override
                public ApiResult<String> get(String query) {
                    return ApiClient.searchGroupPoints(token, String.valueOf(group.getId()), query);
                }
            })) {
                for (Point2 point : new PageList<>(page, Point2::new).items) {
                    ids.add(point.id);
                    storePin(point, group);
                }
            }
            return ids;
        }

        @Override
        void removeOthers(Group2 group, HashSet<Long> ids) {
            for (PinRecord each : records(PinRecord.class, group)) {
                // Every stored pin of the group not in ids is deleted; unlike chats and posts,
                // there is no id-sign check.
                if (!ids.contains(each.getId())) Pin.wrap(each).delete();
            }
        }

        @Override
        ArrayList<Pin> read(Group2 group, ItemQuery query) {
            Long userId = SettingsHelper.getInstance().getUserId();
            ArrayList<Pin> list = new ArrayList<>();
            for (PinRecord each : records(PinRecord.class, group)) {
                Pin pin = Pin.wrap(each);
                // The pin must pass both the user, time, title and shown test and the place test
                // on its coordinates.
                if (query == null || (query.accepts(userId, each.getUserId(), each.getCreatedAt(), each.getTitle(),
                        pin.isShown()) && query.acceptsPlace(each.getLatitude(), each.getLongitude()))) {
                    list.add(pin);
                }
            }
            return list;
        }

        @Override
        @SuppressWarnings("unchecked")
        void deliver(Object callback, ApiError error, Group2 group, ArrayList<Pin> list) {
            ((PinReloadListener<Group2>) callback).onResult(error, group, list);
        }
    };

    private static final Kind<Route> ROUTES = new Kind<Route>("search_group_routes") {
        @Override
        HashSet<Long> fetch(final String token, final Group2 group) throws Failure, JSONException, ParseException {
            HashSet<Long> ids = new HashSet<>();
            for (String page : pages(new Page() {
                @Override
                public ApiResult<String> get(String query) {
                    return ApiClient.searchGroupRoutes(token, String.valueOf(group.getId()), query);
                }
            })) {
                for (app.api.model.Route route : new PageList<>(page, app.api.model.Route::new).items) {
                    ids.add(route.id);
                    storeRoute(route, group);
                }
            }
            return ids;
        }

        @Override
        void removeOthers(Group2 group, HashSet<Long> ids) {
            for (RouteRecord each : records(RouteRecord.class, group)) {
                // Routes left out by the server are deleted through a new Route wrapper on the
                // row.
                if (!ids.contains(each.getId())) new Route(each).delete();
            }
        }

        @Override
        ArrayList<Route> read(Group2 group, ItemQuery query) {
            Long userId = SettingsHelper.getInstance().getUserId();
            ArrayList<Route> list = new ArrayList<>();
            for (RouteRecord each : records(RouteRecord.class, group)) {
                Route route = new Route(each);
                if (query == null || (query.accepts(userId, each.getUserId(), each.getCreatedAt(), each.getTitle(),
                        !route.isHidden()) && anyInside(query, route.getPoints()))) {
                    list.add(route);
                }
            }
            return list;
        }

        @Override
        @SuppressWarnings("unchecked")
        void deliver(Object callback, ApiError error, Group2 group, ArrayList<Route> list) {
            ((DrawingList<Group2>) callback).onResult(error, group, list);
        }
    };

    private static final Kind<Drawing> DRAWINGS = new Kind<Drawing>("search_group_drawings") {
        @Override
        HashSet<Long> fetch(final String token, final Group2 group) throws Failure, JSONException, ParseException {
            HashSet<Long> ids = new HashSet<>();
            for (String page : pages(new Page() {
                @Override
                public ApiResult<String> get(String query) {
                    return ApiClient.searchGroupDrawings(token, String.valueOf(group.getId()), query);
                }
            })) {
                for (MapImage image : new PageList<>(page, MapImage::new).items) {
                    ids.add(image.id);
                    storeDrawing(image, group);
                }
            }
            return ids;
        }

        @Override
        void removeOthers(Group2 group, HashSet<Long> ids) {
            for (DrawingRecord each : records(DrawingRecord.class, group)) {
                // Drawings left out by the server are deleted through a new Drawing wrapper on the
                // row.
                if (!ids.contains(each.getId())) new Drawing(each).delete();
            }
        }

        @Override
        ArrayList<Drawing> read(Group2 group, ItemQuery query) {
            Long userId = SettingsHelper.getInstance().getUserId();
            ArrayList<Drawing> list = new ArrayList<>();
            for (DrawingRecord each : records(DrawingRecord.class, group)) {
                Drawing drawing = new Drawing(each);
                // The drawing's name stands for the title, and the place test uses only its
                // top-left corner.
                if (query == null || (query.accepts(userId, each.getUserId(), each.getCreatedAt(), drawing.getName(),
                        !drawing.isHidden()) && query.acceptsPlace(each.getTopLeftLat(), each.getTopLeftLng()))) {
                    list.add(drawing);
                }
            }
            return list;
        }

        @Override
        @SuppressWarnings("unchecked")
        void deliver(Object callback, ApiError error, Group2 group, ArrayList<Drawing> list) {
            ((CommentCallback<Group2>) callback).onResult(error, group, list);
        }
    };

    private static final Kind<GroupPost> POSTS = new Kind<GroupPost>("search_group_posts") {
        @Override
        HashSet<Long> fetch(final String token, final Group2 group) throws Failure, JSONException, ParseException {
            HashSet<Long> ids = new HashSet<>();
            for (String page : pages(new Page() {
                @Override
                public ApiResult<String> get(String query) {
                    return ApiClient.searchGroupPosts(token, String.valueOf(group.getId()), query);
                }
            })) {
                for (Post2 post : new PageList<>(page, Post2::new).items) {
                    ids.add(post.id);
                    storePost(post, group);
                }
            }
            return ids;
        }

        @Override
        void removeOthers(Group2 group, HashSet<Long> ids) {
            // Only posts with positive ids can be removed here.
            for (PostRecord each : records(PostRecord.class, group)) {
                // Post previews written here have local (negative) ids.
                if (each.getId() > 0 && !ids.contains(each.getId())) new GroupPost(each).delete();
            }
        }

        @Override
        ArrayList<GroupPost> read(Group2 group, ItemQuery query) {
            Long userId = SettingsHelper.getInstance().getUserId();
            ArrayList<GroupPost> list = new ArrayList<>();
            for (PostRecord each : records(PostRecord.class, group)) {
                // Posts have no place test, and every post counts as shown.
                if (query == null || query.accepts(userId, each.getUserId(), each.getCreatedAt(), each.getTitle(),
                        true)) {
                    list.add(new GroupPost(each));
                }
            }
            return list;
        }

        @Override
        @SuppressWarnings("unchecked")
        void deliver(Object callback, ApiError error, Group2 group, ArrayList<GroupPost> list) {
            ((MediaCallback2<Group2>) callback).onResult(error, group, list);
        }
    };

    private static final Kind<Challenge> CHALLENGES = new Kind<Challenge>("search_group_challenges") {
        @Override
        HashSet<Long> fetch(final String token, final Group2 group) throws Failure, JSONException, ParseException {
            HashSet<Long> ids = new HashSet<>();
            for (String page : pages(new Page() {
                @Override
                public ApiResult<String> get(String query) {
                    return ApiClient.searchGroupChallenges(token, String.valueOf(group.getId()), query);
                }
            })) {
                for (Post post : new PageList<>(page, Post::new).items) {
                    ids.add(post.id);
                    // Stored inline rather than through a store helper: an existing challenge is
                    // updated in place, and a new one is built with fromSocial.
                    Challenge item = Challenge.findById(post.id);
                    if (item != null) item.updateFrom(post, null, group);
                    else Challenge.fromSocial(post, null, group);
                }
            }
            return ids;
        }

        @Override
        void removeOthers(Group2 group, HashSet<Long> ids) {
            // Queries the group's challenge rows by groupId directly; each one not returned by the
            // server is removed through deleteRecord.
            RealmQuery<ChallengeRecord> query = AppCleaner.getRealm().where(ChallengeRecord.class);
            query.equalTo("groupId", Long.valueOf(group.getId()));
            for (ChallengeRecord each : query.findAll()) {
                if (!ids.contains(each.getId())) deleteRecord(Challenge.fromRealm(each));
            }
        }

        @Override
        ArrayList<Challenge> read(Group2 group, ItemQuery query) {
            Long userId = SettingsHelper.getInstance().getUserId();
            ArrayList<Challenge> list = new ArrayList<>();
            RealmQuery<ChallengeRecord> records = AppCleaner.getRealm().where(ChallengeRecord.class);
            records.equalTo("groupId", Long.valueOf(group.getId()));
            for (ChallengeRecord each : records.findAll()) {
                // Challenges store their time as createdTime, which stands for the creation time
                // in the query test.
                if (query == null || query.accepts(userId, each.getUserId(), each.getCreatedTime(), each.getTitle(),
                        true)) {
                    list.add(Challenge.fromRealm(each));
                }
            }
            return list;
        }

        @Override
        @SuppressWarnings("unchecked")
        void deliver(Object callback, ApiError error, Group2 group, ArrayList<Challenge> list) {
            ((MemberEntry<Group2>) callback).onResult(error, group, list);
        }
    };

    // ---- list calls and subscriptions ------------------------------------------------------

    /** A callback kept for a group's items of one kind, with the group and query it came with. */
    private static class Subscription {
        /**
         * The kind, group and callback together identify a subscription; the query is kept only to
         * read that subscriber's list.
         */
        final Kind<?> kind;
        final Group2 group;
        final ItemQuery query;
        final Object callback;

        Subscription(Kind<?> kind, Group2 group, ItemQuery query, Object callback) {
            this.kind = kind;
            this.group = group;
            this.query = query;
            this.callback = callback;
        }
    }

    /**
     * Shared by every thread that calls the API. Each access below holds the list's own monitor.
     */
    private static final ArrayList<Subscription> subscriptions = new ArrayList<>();

    private static void subscribe(Kind<?> kind, Group2 group, ItemQuery query, Object callback) {
        synchronized (subscriptions) {
            // Any earlier entry for the same kind, group and callback is removed first, so a
            // callback is kept at most once and the new query replaces the old one. The nested
            // lock is the same monitor, which Java allows.
            unsubscribe(kind, group, callback);
            subscriptions.add(new Subscription(kind, group, query, callback));
        }
        // Runs outside the lock. subscribers leaves out this callback, so it gets one delivery as
        // the main callback, not a second as a subscriber.
        list(kind, group, query, callback, true);
    }

    private static void unsubscribe(Kind<?> kind, Group2 group, Object callback) {
        synchronized (subscriptions) {
            // Walks backwards so that removing entry i does not shift the entries still to be
            // checked.
            for (int i = subscriptions.size() - 1; i >= 0; i--) {
                Subscription each = subscriptions.get(i);
                // The callback must be the same object, while the group only needs the same id, so
                // another object for the same group matches.
                if (each.kind == kind && each.callback == callback && each.group.getId() == group.getId()) {
                    subscriptions.remove(i);
                }
            }
        }
    }

    /** The subscriptions of a kind for a group, other than the given callback. */
    private static ArrayList<Subscription> subscribers(Kind<?> kind, Group2 group, Object callback) {
        ArrayList<Subscription> list = new ArrayList<>();
        synchronized (subscriptions) {
            for (Subscription each : subscriptions) {
                // The calling callback is left out, so it is never handed the same list twice.
                if (each.kind == kind && each.callback != callback && each.group.getId() == group.getId()) {
                    list.add(each);
                }
            }
        }
        return list;
    }

    /**
     * Reads (from the server when fetch is set, then from the store) the group's items of a kind
     * and hands them to the callback and to the subscribers of that kind for the group.
     */
    private static <X> void list(final Kind<X> kind, final Group2 group, final ItemQuery query,
                                 final Object callback, final boolean fetch) {
        // The subscriber list is fixed at call time: entries added during the request are not
        // served, and entries removed during it still are.
        final ArrayList<Subscription> others = subscribers(kind, group, callback);
        // Filled in the same order as others, so lists.get(i) belongs to others.get(i).
        final ArrayList<ArrayList<X>> lists = new ArrayList<>();
        Done<ArrayList<X>> done = new Done<ArrayList<X>>() {
            @Override
            public void onDone(ApiError error, ArrayList<X> list) {
                // The main callback gets whatever list Done delivers, including on error.
                kind.deliver(callback, error, group, list);
                for (int i = 0; i < others.size(); i++) {
                    Subscription each = others.get(i);
                    // On error, subscribers get null. lists may be shorter than others then,
                    // because the reads after the failing step never ran, so get(i) is skipped.
                    kind.deliver(each.callback, error, each.group, error == null ? lists.get(i) : null);
                }
            }
        };
        // The local path only reads; it neither prunes nor commits.
        if (!fetch) {
            query(new Local<ArrayList<X>>() {
                @Override
                ArrayList<X> read() {
                    for (Subscription each : others) lists.add(kind.read(each.group, each.query));
                    return kind.read(group, query);
                }
            }, done);
            return;
        }
        request(kind.name, new Call<ArrayList<X>>() {
            @Override
            ArrayList<X> run(String token) throws Failure, JSONException, ParseException {
                // Pages are fetched and stored first; pruning needs the full id set, so it can
                // only follow them.
                HashSet<Long> ids = kind.fetch(token, group);
                // Runs after every page has been read. A failure during fetch throws before this
                // line, so stored items are never pruned against a partial id set.
                kind.removeOthers(group, ids);
                // commit is called before the reads, so they come after the writes this call
                // queued.
                commit();
                for (Subscription each : others) lists.add(kind.read(each.group, each.query));
                return kind.read(group, query);
            }
        }, done);
    }

    // ---- helpers shared with the other facades ---------------------------------------------

    /** One page request: query is "?page=N&limit=M". */
    interface Page {
        /**
         * The query starts with "?", so the page request appends it directly to the group's path.
         */
        ApiResult<String> get(String query);
    }

    /**
     * The response texts of every page, read in order until the total is reached.
     */
    static ArrayList<String> pages(Page request) throws Failure, JSONException {
        ArrayList<String> pages = new ArrayList<>();
        // Items counted over all pages so far, compared with the total the server reports on each
        // page.
        int read = 0;
        for (int page = 1; ; page++) {
            String text = data(request.get("?page=" + page + "&limit=" + PAGE_SIZE));
            pages.add(text);
            JSONObject json = new JSONObject(text);
            int count = json.getJSONArray("items").length();
            read += count;
            // Stops at an empty page or once the running count reaches total. With total 250: 100,
            // 200, then 250 ends it after page 3. With total 0, page 1 has 0 items and one page is
            // returned. The last page text is kept even when it is empty.
            if (count == 0 || read >= json.getInt("total")) return pages;
        }
    }

    /**
     * All rows of a type whose groupId matches, in the default realm; the row type must have a
     * groupId field.
     */
    static <R extends io.realm.RealmObject> List<R> records(Class<R> type, Group2 group) {
        RealmQuery<R> query = AppCleaner.getRealm().where(type);
        query.equalTo("groupId", Long.valueOf(group.getId()));
        return query.findAll();
    }

    private static boolean anyInside(ItemQuery query, List<GeoPoint> points) {
        // No bounds means no place limit, so every route passes; with bounds, a route with no
        // points never passes.
        if (query.getBounds() == null) return true;
        for (GeoPoint each : points) {
            if (query.acceptsPlace(each.latitude, each.longitude)) return true;
        }
        return false;
    }

    /** The route's points as the server takes them: [{"lat":..,"lng":..}, ...]. */
    static String coordinates(List<GeoPoint> points) throws JSONException {
        // For one point at latitude 1.5, longitude 2.5 this gives [{"lat":1.5,"lng":2.5}].
        JSONArray array = new JSONArray();
        for (GeoPoint each : points) {
            JSONObject point = new JSONObject();
            point.put("lat", each.latitude);
            point.put("lng", each.longitude);
            array.put(point);
        }
        return array.toString();
    }

    /** The current user as a stored user, or null when nobody is signed in. */
    static GroupInfo currentUser() {
        Long userId = SettingsHelper.getInstance().getUserId();
        // The stored user is looked up or made from the id alone, with no group.
        return userId != null ? GroupInfo.create(userId, null) : null;
    }

    static Group2 storeGroup(app.api.model.Group2 group) {
        // The default realm is searched. An existing object is updated in place and returned, so
        // holders of that object see the same instance.
        Group2 item = Group2.findById(group.id, null);
        if (item != null) {
            item.updateFrom(group, currentUser());
            return item;
        }
        // currentUser is read again on this path, so both branches pass the membership of whoever
        // is signed in at the time.
        return Group2.create(group, currentUser());
    }

    static void storeUser(User user, Group2 group) {
        // Users go through find, then update or create, like the helpers below, but nothing is
        // returned.
        GroupInfo item = GroupInfo.findById(user.id);
        if (item != null) item.updateFrom(user, group);
        else GroupInfo.create(user, group);
    }

    static Pin storePin(Point2 point, Group2 group) {
        // Find, then update or create: the same pattern as the other store helpers, which return
        // the cached object when there is one.
        Pin item = Pin.findById(point.id);
        if (item != null) {
            item.updateFrom(point, null, group);
            return item;
        }
        return Pin.create(point, null, group);
    }

    static Route storeRoute(app.api.model.Route route, Group2 group) {
        Route item = Route.findById(route.id);
        if (item != null) {
            item.updateFrom(route, null, group);
            return item;
        }
        return Route.create(route, null, group);
    }

    static Drawing storeDrawing(MapImage image, Group2 group) {
        Drawing item = Drawing.findById(image.id);
        if (item != null) {
            item.updateFrom(image, null, group);
            return item;
        }
        return Drawing.create(image, null, group);
    }

    static GroupPost storePost(Post2 post, Group2 group) {
        GroupPost item = GroupPost.findById(post.id);
        if (item != null) {
            item.updateFrom(post, null, group);
            return item;
        }
        return GroupPost.create(post, null, group);
    }

    static Chat storeChat(Message2 message, Group2 group) {
        Chat item = Chat.findById(message.id);
        if (item != null) {
            item.updateFrom(message, null, group);
            return item;
        }
        return Chat.create(message, null, group);
    }

    /** Queues taking the user out of the group here. */
    static void removeMembership(GroupInfo user, final long groupId) {
        // Queued on the user's cache, so the removal happens when that cache commits, not at once.
        user.addTransactionTask(new RealmTransaction<GroupInfoRecord>() {
            @Override
            public void execute(Realm realm, GroupInfoRecord record) {
                RealmQuery<MemberRecord> query = realm.where(MemberRecord.class);
                // The membership is found by its key built from the group id and the user id, so
                // only this group's membership is touched.
                query.equalTo("key", MemberRecord.keyOf(groupId, record.getId()));
                MemberRecord membership = query.findFirst();
                // Nothing is done when the user has no membership in this group.
                if (membership != null) {
                    // The group link is cleared before the row is deleted.
                    membership.setGroup(null);
                    membership.deleteFromRealm();
                }
            }
        });
    }
}
