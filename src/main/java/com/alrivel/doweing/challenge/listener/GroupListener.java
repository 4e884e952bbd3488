/*
 * Filters realtime group events by group id and passes each one on to hook methods with several
 * names, so a subclass overrides only the names it uses. A dispatching method first calls
 * isWatched, which asks the id getters afresh on every event, and then calls its hooks in a fixed
 * order. The class holds no fields. Whether a group is watched depends only on what the subclass
 * getters return at that moment.
 */
package com.alrivel.doweing.challenge.listener;

import com.alrivel.doweing.challenge.AudioCache;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.MemberLocation;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.UserLocation;

/**
 * Receives the realtime group events that SessionManager fans out to every registered listener,
 * on the main thread. SessionManager calls the on...Created/Updated/Deleted methods; each of them
 * drops events of groups this listener does not watch and passes the rest on to the names the
 * screens override (onPinAdded, onPinReceived, ...). Every method does nothing unless overridden.
 *
 * A listener watches the ids that getGroupIds (or getWatchedIds) returns plus those of
 * getUserIds (or getMemberIds, getExtraWatchedIds); when none of them gives ids, it watches
 * every group. The ids are asked for on each event.
 */
public abstract class GroupListener {

    /**
     * By default this delegates to getWatchedIds. A subclass that overrides getGroupIds itself
     * means isWatched never reaches getWatchedIds.
     */
    protected Long[] getGroupIds() {
        return getWatchedIds();
    }

    protected Long[] getWatchedIds() {
        return null;
    }

    /**
     * First link of a three-step chain: getUserIds, then getMemberIds, then getExtraWatchedIds.
     * Overriding a link ends the chain there, and the later links are no longer asked.
     */
    protected Long[] getUserIds() {
        return getMemberIds();
    }

    protected Long[] getMemberIds() {
        return getExtraWatchedIds();
    }

    protected Long[] getExtraWatchedIds() {
        return null;
    }

    /**
     * Whether events of this group reach the listener.
     */
    protected boolean isWatched(long groupId) {
        // Both arrays are fetched before deciding, with one call into each chain per event.
        Long[] groupIds = getGroupIds();
        Long[] extraIds = getUserIds();
        // Only two nulls mean every group. An empty array is not null: with getGroupIds returning
        // new Long[0] and getUserIds null, group 7 fails both contains checks and the event is
        // dropped. An empty watch list therefore watches nothing.
        if (groupIds == null && extraIds == null) {
            return true;
        }
        // A match in either array is enough. With group ids {5} and user-chain ids {9}, events of
        // groups 5 and 9 pass and events of group 7 are dropped.
        return contains(groupIds, groupId) || contains(extraIds, groupId);
    }

    private static boolean contains(Long[] ids, long id) {
        if (ids == null) {
            return false;
        }
        for (Long value : ids) {
            // Null entries are skipped before comparing, because value == id unboxes the Long and
            // would throw on null. The comparison is therefore by number, not by reference.
            if (value != null && value == id) {
                return true;
            }
        }
        return false;
    }

    // Connection

    public void onReconnected() {
        // A reconnect is reported as onReady and then onConnected, so a listener that overrides
        // either one also hears reconnects.
        onReady();
        onConnected();
    }

    public void onReady() {
    }

    public void onConnected() {
    }

    public void onServiceStopped() {
    }

    // Members

    public void onUserSubscribed(long groupId, long userId) {
        // Every filtered event below follows the same pattern: return at once for an unwatched
        // group, otherwise call each hook name in the order written. Here onUserOnline runs before
        // onJoinGroup.
        if (!isWatched(groupId)) return;
        onUserOnline(groupId, userId);
        onJoinGroup(groupId, userId);
    }

    public void onUserOnline(long groupId, long userId) {
    }

    public void onJoinGroup(long groupId, long userId) {
    }

    public void onUserUnsubscribed(long groupId, long userId) {
        if (!isWatched(groupId)) return;
        onUserOffline(groupId, userId);
        onLeftGroup(groupId, userId);
    }

    public void onUserOffline(long groupId, long userId) {
    }

    public void onLeftGroup(long groupId, long userId) {
    }

    public void onUsersAlreadySubscribed(long groupId, long[] userIds) {
        if (!isWatched(groupId)) return;
        // The initial roster of a group arrives as one array. onUsersOnlineInit gets it before
        // onUsersOnline, and both receive the same array object.
        onUsersOnlineInit(groupId, userIds);
        onUsersOnline(groupId, userIds);
    }

    public void onUsersOnlineInit(long groupId, long[] userIds) {
    }

    public void onUsersOnline(long groupId, long[] userIds) {
    }

    public void onLocationUpdated(long groupId, long userId, GeoPoint location) {
        if (!isWatched(groupId)) return;
        // One location event reaches four hooks in this order. A subclass that overrides several
        // of them handles the same update several times.
        onUserLocationChanged(groupId, userId, location);
        onLocationUpdate(groupId, userId, location);
        onUserLocation(groupId, userId, location);
        onLocationChanged(groupId, userId, location);
    }

    public void onUserLocationChanged(long groupId, long userId, GeoPoint location) {
    }

    public void onLocationUpdate(long groupId, long userId, GeoPoint location) {
    }

    public void onUserLocation(long groupId, long userId, UserLocation location) {
    }

    public void onLocationChanged(long groupId, long userId, MemberLocation location) {
    }

    // Pins

    public void onPointCreated(long groupId, Pin pin) {
        if (!isWatched(groupId)) return;
        onPinAdded(groupId, pin);
        onPinReceived(groupId, pin);
    }

    public void onPinAdded(long groupId, Pin pin) {
    }

    public void onPinReceived(long groupId, Pin pin) {
    }

    /**
     * A pin update reaches onPinUpdated and then onPinChanged, and both see the same Pin object.
     */
    public void onPointUpdated(long groupId, Pin pin) {
        if (!isWatched(groupId)) return;
        onPinUpdated(groupId, pin);
        onPinChanged(groupId, pin);
    }

    public void onPinUpdated(long groupId, Pin pin) {
    }

    public void onPinChanged(long groupId, Pin pin) {
    }

    public void onPointDeleted(long groupId, Pin pin) {
        if (!isWatched(groupId)) return;
        // Deletions reach a single hook, while pin creations and pin updates each reach two.
        onPinRemoved(groupId, pin);
    }

    public void onPinRemoved(long groupId, Pin pin) {
    }

    // Posts

    public void onPostCreated(long groupId, GroupPost post) {
        if (!isWatched(groupId)) return;
        onPostAdded(groupId, post);
        onPostReceived(groupId, post);
    }

    public void onPostAdded(long groupId, GroupPost post) {
    }

    public void onPostReceived(long groupId, GroupPost post) {
    }

    public void onPostUpdated(long groupId, GroupPost post) {
        if (!isWatched(groupId)) return;
        // A post update reaches only onPostChanged, while a post creation reaches both onPostAdded
        // and onPostReceived.
        onPostChanged(groupId, post);
    }

    public void onPostChanged(long groupId, GroupPost post) {
    }

    public void onPostDeleted(long groupId, GroupPost post) {
        if (!isWatched(groupId)) return;
        onPostRemoved(groupId, post);
    }

    public void onPostRemoved(long groupId, GroupPost post) {
    }

    // Comments

    public void onCommentCreated(long groupId, CommentItem comment) {
        if (!isWatched(groupId)) return;
        onCommentAdded(groupId, comment);
        onCommentReceived(groupId, comment);
    }

    public void onCommentAdded(long groupId, CommentItem comment) {
    }

    public void onCommentReceived(long groupId, CommentItem comment) {
    }

    public void onCommentDeleted(long groupId, CommentItem comment) {
    }

    // Routes

    public void onRouteCreated(long groupId, Route route) {
        if (!isWatched(groupId)) return;
        onRouteAdded(groupId, route);
        onRouteReceived(groupId, route);
    }

    public void onRouteAdded(long groupId, Route route) {
    }

    public void onRouteReceived(long groupId, Route route) {
    }

    public void onRouteUpdated(long groupId, Route route) {
        if (!isWatched(groupId)) return;
        onRouteChanged(groupId, route);
    }

    public void onRouteChanged(long groupId, Route route) {
    }

    public void onRouteDeleted(long groupId, Route route) {
        if (!isWatched(groupId)) return;
        onRouteRemoved(groupId, route);
    }

    public void onRouteRemoved(long groupId, Route route) {
    }

    // Drawings

    public void onDrawingCreated(long groupId, Drawing drawing) {
        if (!isWatched(groupId)) return;
        onDrawingAdded(groupId, drawing);
        onDrawingReceived(groupId, drawing);
    }

    public void onDrawingAdded(long groupId, Drawing drawing) {
    }

    public void onDrawingReceived(long groupId, Drawing drawing) {
    }

    public void onDrawingUpdated(long groupId, Drawing drawing) {
        if (!isWatched(groupId)) return;
        onDrawingChanged(groupId, drawing);
    }

    public void onDrawingChanged(long groupId, Drawing drawing) {
    }

    public void onDrawingDeleted(long groupId, Drawing drawing) {
        if (!isWatched(groupId)) return;
        onDrawingRemoved(groupId, drawing);
    }

    public void onDrawingRemoved(long groupId, Drawing drawing) {
    }

    // Chat messages

    public void onMessageCreated(long groupId, Chat chat) {
        // The chat is not filtered by its bulletin flag here; isWatched looks only at the group
        // id.
        if (!isWatched(groupId)) return;
        onChatAdded(groupId, chat);
        onChatReceived(groupId, chat);
    }

    public void onChatAdded(long groupId, Chat chat) {
    }

    public void onChatReceived(long groupId, Chat chat) {
    }

    public void onMessageUpdated(long groupId, Chat chat) {
        // Message updates reach two hooks, onChatUpdated and then onChatChanged, unlike post,
        // route and drawing updates.
        if (!isWatched(groupId)) return;
        onChatUpdated(groupId, chat);
        onChatChanged(groupId, chat);
    }

    public void onChatUpdated(long groupId, Chat chat) {
    }

    public void onChatChanged(long groupId, Chat chat) {
    }

    public void onMessageDeleted(long groupId, Chat chat) {
        if (!isWatched(groupId)) return;
        onChatRemoved(groupId, chat);
    }

    public void onChatRemoved(long groupId, Chat chat) {
    }

    // Challenges

    public void onChallengeCreated(long groupId, Challenge challenge) {
        if (!isWatched(groupId)) return;
        // A new challenge reaches only onChallengeReceived.
        onChallengeReceived(groupId, challenge);
    }

    public void onChallengeReceived(long groupId, Challenge challenge) {
    }

    public void onChallengeUpdated(long groupId, Challenge challenge) {
    }

    public void onChallengeDeleted(long groupId, Challenge challenge) {
        if (!isWatched(groupId)) return;
        onChallengeRemoved(groupId, challenge);
    }

    public void onChallengeRemoved(long groupId, Challenge challenge) {
    }

    // Media, missions and audio: no screen handles these yet.

    public void onPictureCreated(long groupId, Certificate picture) {
    }

    /**
     * Like onPictureCreated above, these media, mission and audio methods call no hook and do not
     * consult isWatched. An override here that should respect the watched groups has to call
     * isWatched(groupId) itself.
     */
    public void onPictureDeleted(long groupId, Certificate picture) {
    }

    public void onVideoCreated(long groupId, GroupMember video) {
    }

    public void onVideoDeleted(long groupId, GroupMember video) {
    }

    public void onMissionCreated(long groupId, MissionProxy mission) {
    }

    public void onMissionDeleted(long groupId, MissionProxy mission) {
    }

    public void onAudioCreated(long groupId, AudioCache audio) {
    }

    public void onAudioDeleted(long groupId, AudioCache audio) {
    }
}
