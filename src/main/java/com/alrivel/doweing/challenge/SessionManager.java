/*
 * Connects a live social session (SocialKit2) to the app's stored records and to the registered
 * GroupListener objects, and keeps the kit's subscribed channels in line with the groups the user
 * has joined. Incoming events arrive on one anonymous SocialKit2.Listener. Each handler turns the
 * string group id into a long and, for most event kinds, drops events authored by the current
 * user. It then either updates, creates or deletes the matching stored record in a BackgroundTask2
 * task and posts the listener calls through runOnMainThread, or, when the event payload is flagged
 * as incomplete, fetches the full item by id and notifies from the fetch callback. init, which the
 * private constructor runs and which may be called again, subscribes channels for joined groups,
 * unsubscribes the rest, and connects or disconnects the kit. The listener list and the
 * needResubscribe flag are the state shared between the event handlers and the public methods.
 */
package com.alrivel.doweing.challenge;

import app.social.ConnectionState;
import app.social.sdk.core.LocationShareApi;
import app.social.SocialKit2;
import app.api.model.Audio;
import app.api.model.Comment;
import app.api.model.MapImage;
import app.api.model.Message2;
import app.api.model.Picture;
import app.api.model.Point2;
import app.api.model.Post;
import app.api.model.Post2;
import app.api.model.Task;
import app.api.model.UserLocation;
import app.api.model.Video;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.callback.BadgeSeriesResultCallback;
import com.alrivel.doweing.challenge.callback.DrawingResultCallback;
import com.alrivel.doweing.challenge.callback.PinResultCallback;
import com.alrivel.doweing.challenge.callback.PostResultCallback;
import com.alrivel.doweing.challenge.callback.ResultCallback2;
import com.alrivel.doweing.challenge.callback.RouteResultCallback;
import com.alrivel.doweing.challenge.listener.GroupListener;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.manager.status.StatusInfo;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton reached through getInstance; building it runs init, so the first getInstance call also
 * starts loading the stored group info and syncing channel subscriptions.
 */
public class SessionManager extends ApiBase
{
    /**
     * Log tag passed to every Logger.log call in this class.
     */
    private final static String TAG = "k";

    /**
     * Created lazily by getInstance under the class lock; nothing in this class sets it back to
     * null.
     */
    private static SessionManager instance;
    // member variables.
    CopyOnWriteArrayList<GroupListener> groupListeners = new CopyOnWriteArrayList<GroupListener>();
    /**
     * Set when the connection enters RECONNECTING and cleared on the next CONNECTED, so listeners
     * get onReconnected after a reconnect but not on a first connect. The listener list above is a
     * CopyOnWriteArrayList, so each dispatch loop walks a snapshot: addListener or removeListener
     * during a dispatch cannot throw ConcurrentModificationException, and it takes effect from the
     * next event.
     */
    private boolean needResubscribe = false;
    /**
     * The single listener given to SocialKit2.setListener in init and detached again whenever init
     * disconnects. Every handler receives the group id as a decimal string; Long.parseLong throws
     * NumberFormatException for anything else, which ends the handler before any listener is told.
     */
    private SocialKit2.Listener listener = new SocialKit2.Listener()
    {
        // Only logs; no GroupListener is notified of an authentication failure.
        @Override
        public void onAuthenticationFailure(final String groupId, String message, Exception e)
        {
            Logger.log(TAG, "onSubscriptionFailed: groupId: " + groupId + ", message: " + message, e);
        }

        // Forwards directly on the calling thread with no stored-record work and no current-user
        // filter, so the user's own subscription is reported as well.
        @Override
        public void onUserSubscribed(final String s, final String s1)
        {
            Logger.log(TAG, "onUserSubscribed: groupId: " + s + ", userId: " + s1);

            // Both ids must be numeric; "12" and "34" become 12L and 34L, and a non-numeric value
            // throws before any listener runs.
            final long groupId = Long.parseLong(s);
            long userId = Long.parseLong(s1);

            for (GroupListener listener: groupListeners)
                listener.onUserSubscribed(groupId, userId);
        }

        // Deletions made by the current user are ignored, because this device has already applied
        // them. The other user's deleted post is removed from storage only when a GroupPost with
        // that id exists, and only then are listeners told.
        @Override
        public void onPostDeleted(final String s, final Post2 post)
        {
            Logger.log(TAG, "onPostDeletedEvent: groupId: " + s + ", post: " + post);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            // The int-to-long cast boxes the event's userId to a Long, so Objects.equals compares
            // values: a userId of 42 against a stored 42L matches and returns early. If getUserId
            // returns null, nothing matches and every event is processed.
            if (Objects.equals((long) post.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            // Lookup and delete run in a BackgroundTask2 task; the listener calls are then posted
            // through runOnMainThread instead of being made from the task.
            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    // A post with no stored copy produces no callback at all, so listeners only
                    // hear about deletions of items they could have shown.
                    final GroupPost p = GroupPost.findById(post.id);
                    if (p != null)
                    {
                        // The delete happens before the notification, so listeners receive an
                        // object that is no longer stored and should use it only to remove it from
                        // their own state.
                        p.delete();
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener: groupListeners)
                                    listener.onPostDeleted(groupId, p);
                            }
                        });
                    }
                }
            }).start();
        }

        // Unlike post deletion, this handler has no current-user filter: the user's own picture
        // deletions also remove the Certificate stored under the picture's id and reach listeners.
        @Override
        public void onPictureDeleted(final String s, final Picture picture)
        {
            Logger.log(TAG, "onPictureDeletedEvent: groupId: " + s + ", picture: " + picture);

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    // Pictures are stored as Certificate records keyed by the picture id; a
                    // missing record means nothing is deleted and nothing is reported.
                    final Certificate c = Certificate.findById(picture.id);
                    if (c != null)
                    {
                        c.delete();
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onPictureDeleted(groupId, c);
                            }
                        });
                    }
                }
            }).start();
        }

        // Mirror of onUserSubscribed: parses both ids and calls listeners directly on the calling
        // thread, with no filter on the current user.
        @Override
        public void onUserUnsubscribed(final String s, final String s1)
        {
            Logger.log(TAG, "onUserUnsubscribed: groupId: " + s + ", userId: " + s1);

            final long groupId = Long.parseLong(s);
            long userId = Long.parseLong(s1);

            for (GroupListener listener: groupListeners)
                listener.onUserUnsubscribed(groupId, userId);
        }

        // Skips the current user's own deletions; for anyone else's, the stored Challenge is
        // cleared of its children and deleted before listeners hear of it.
        @Override
        public void onChallengeDeleted(final String s, final Post challenge)
        {
            Logger.log(TAG, "onChallengeDeletedEvent: groupId: " + s + ", challenge: " + challenge);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) challenge.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    final Challenge c = Challenge.findById(challenge.id);
                    if (c != null)
                    {
                        // clearChildren runs while the challenge record still exists; keep it
                        // ahead of delete.
                        c.clearChildren();
                        c.delete();
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onChallengeDeleted(groupId, c);
                            }
                        });
                    }
                }
            }).start();
        }

        // Only logs; success is not forwarded to listeners.
        @Override
        public void onSubscriptionSucceeded(String s)
        {
            Logger.log(TAG, "onSubscriptionSucceeded: groupId: " + s);
        }

        // A shared drawing is treated exactly like a created one and reported through
        // onDrawingCreated.
        @Override
        public void onDrawingSharedEvent(final String s, final MapImage mapImage)
        {
            Logger.log(TAG, "onDrawingSharedEvent: groupId: " + s + ", drawing: " + mapImage);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) mapImage.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            // mapImage.valid decides the path: when set, the event payload is stored and sent on;
            // when not, the drawing is fetched by id and the fetched object is passed to listeners
            // as returned.
            if (mapImage.valid)
            {
                new BackgroundTask2(new BackgroundTask()
                {
                    @Override public void run()
                    {
                        // Upsert by id: an existing Drawing is refreshed from the payload,
                        // otherwise a new one is created, so a repeated event for the same id does
                        // not add a second record.
                        Drawing drawing = Drawing.findById(mapImage.id);
                        if (drawing != null)
                            drawing.updateFrom(mapImage, null, null);
                        else
                            drawing = Drawing.create(mapImage, null, null);

                        // drawing is reassigned above, so it cannot be captured by the anonymous
                        // Runnable; this final copy can.
                        final Drawing d = drawing;
                        runOnMainThread(new Runnable()
                        {
                            @Override public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onDrawingCreated(groupId, d);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                // Listeners are called inside the fetch callback, not through runOnMainThread, so
                // they run on whatever thread DrawingShareApi delivers its results on. On an error
                // the event is dropped with nothing logged here.
                DrawingShareApi.fetchDrawing(mapImage.id, new DrawingResultCallback<Drawing>()
                {
                    @Override
                    public void onResult(ApiError error, Drawing drawing)
                    {
                        // Check weather we had an error
                        if (error != null)
                            return;

                        for (GroupListener listener : groupListeners)
                            listener.onDrawingCreated(groupId, drawing);
                    }
                });
            }
        }

        // No current-user filter here. Videos are looked up as GroupMember records by the video's
        // id, and the deleted record is passed to onVideoDeleted only when one was stored.
        @Override
        public void onVideoDeletedEvent(final String s, final Video video)
        {
            Logger.log(TAG, "onVideoDeletedEvent: groupId: " + s + ", video: " + video);

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    final GroupMember m = GroupMember.findById(video.id);
                    if (m != null)
                    {
                        m.delete();
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onVideoDeleted(groupId, m);
                            }
                        });
                    }
                }
            }).start();
        }

        // Skips the current user's own edits; for others, the message is upserted into Chat and
        // reported through onMessageUpdated.
        @Override
        public void onMessageUpdatedEvent(final String s, final Message2 message2)
        {
            Logger.log(TAG, "onMessageUpdatedEvent: groupId: " + s + ", message: " + message2);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) message2.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    // An update for a message not yet stored creates it, so listeners get a Chat
                    // even when the update arrives before the create event.
                    Chat c = Chat.findById(message2.id);
                    if (c != null)
                        c.updateFrom(message2, null, null);
                    else
                        c = Chat.create(message2, null, null);

                    // c is reassigned in the branch above, so this final copy is what the Runnable
                    // captures.
                    final Chat chat = c;
                    runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (GroupListener listener : groupListeners)
                                listener.onMessageUpdated(groupId, chat);
                        }
                    });
                }
            }).start();
        }

        // Location events move a stored member's position instead of storing a content record. The
        // current user's own reports are ignored.
        @Override
        public void onLocationEvent(final String s, final UserLocation userLocation)
        {
            Logger.log(TAG, "onLocationEvent: groupId: " + s + ", location: " + userLocation);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) userLocation.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    // Nothing is reported when the group is not stored locally.
                    Group2 group = Group2.findById(groupId, null);
                    if (group == null) return;

                    // The lookup uses the event's userId, but only a Member result is updated;
                    // instanceof is false for null and for other GroupInfo kinds, so those events
                    // end silently.
                    GroupInfo groupInfo = GroupInfo.find(userLocation.userId, group);
                    // The point is built before the type check so the Runnable can capture it as a
                    // final local.
                    final GeoPoint point = GeoPoint.from(userLocation);

                    if (groupInfo instanceof Member)
                    {
                        // Listeners receive the GroupInfo's own id, read here, not the
                        // userLocation.userId used for the lookup.
                        final long groupInfoId = groupInfo.getId();
                        ((Member) groupInfo).updateLocation(point);

                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onLocationUpdated(groupId, groupInfoId, point);
                            }
                        });
                    }
                }
            }).start();
        }

        // A shared route is reported through onRouteCreated. route.complete decides between
        // storing the event payload and fetching the full route by id.
        @Override
        public void onRouteSharedEvent(final String s, final app.api.model.Route route)
        {
            Logger.log(TAG, "onRouteSharedEvent: groupId: " + s + ", route: " + route);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) route.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            if (route.complete)
            {
                new BackgroundTask2(new BackgroundTask()
                {
                    @Override
                    public void run()
                    {
                        // Upsert by id as for other stored records, so a share event for a known
                        // route refreshes it instead of duplicating it.
                        Route r = Route.findById(route.id);
                        if (r != null)
                            r.updateFrom(route, null, null);
                        else
                            r = Route.create(route, null, null);

                        final Route rt = r;
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onRouteCreated(groupId, rt);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                // The fetch path calls listeners from RouteShareApi's callback thread and drops
                // the event on any error.
                RouteShareApi.fetch(route.id, new RouteResultCallback<Route>()
                {
                    @Override
                    public void onResult(ApiError error, Route r)
                    {
                        // Check to see if any error was received.
                        if (error != null)
                            return;

                        for (GroupListener listener : groupListeners)
                            listener.onRouteCreated(groupId, r);
                    }
                });
            }
        }

        // Skips the current user's deletions; for others, the stored Chat with the message id is
        // deleted and, only if it existed, listeners are told.
        @Override
        public void onMessageDeletedEvent(final String s, final Message2 message2)
        {
            Logger.log(TAG, "onMessageDeletedEvent: groupId: " + s + ", message: " + message2);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) message2.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    final Chat c = Chat.findById(message2.id);
                    if (c != null)
                    {
                        c.delete();
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onMessageDeleted(groupId, c);
                            }
                        });
                    }
                }
            }).start();
        }

        // No current-user filter: missions from this user are also upserted into MissionProxy and
        // reported through onMissionCreated.
        @Override
        public void onMissionCreatedEvent(final String s, final Task task)
        {
            Logger.log(TAG, "onMissionCreatedEvent: groupId: " + s + ", mission: " + task);

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    // A create event for a mission already stored updates it instead of adding a
                    // second copy, and listeners are still notified.
                    MissionProxy m = MissionProxy.findById(task.id);
                    if (m != null)
                        m.updateFrom(task, null, false);
                    else
                        m = MissionProxy.create(task, null, false);

                    final MissionProxy mission = m;
                    runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (GroupListener listener : groupListeners)
                                listener.onMissionCreated(groupId, mission);
                        }
                    });
                }
            }).start();
        }

        // No current-user filter. Videos are upserted into GroupMember by video id, using the
        // two-argument updateFrom and create, and reported through onVideoCreated.
        @Override
        public void onVideoCreatedEvent(final String s, final Video video)
        {
            Logger.log(TAG, "onVideoCreatedEvent: groupId: " + s + ", video: " + video);

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    GroupMember m = GroupMember.findById(video.id);
                    if (m != null)
                       m.updateFrom(video, null);
                    else
                        m = GroupMember.create(video, null);

                    // m is reassigned above, so this final copy is what the Runnable captures.
                    final GroupMember v = m;
                    runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (GroupListener listener : groupListeners)
                                listener.onVideoCreated(groupId, v);
                        }
                    });
                }
            }).start();
        }

        // Skips the current user's own deletions; others remove the stored CommentItem and notify
        // only when it was present.
        @Override
        public void onCommentDeletedEvent(final String s, final Comment comment)
        {
            Logger.log(TAG, "onCommentDeletedEvent: groupId: " + s + ", comment: " + comment);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) comment.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    final CommentItem c = CommentItem.findById(comment.id);
                    if (c != null)
                    {
                        c.delete();

                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onCommentDeleted(groupId, c);
                            }
                        });
                    }
                }
            }).start();
        }

        // Reported through onPointCreated like a new point. point.hasDetails chooses between
        // storing the event payload directly and fetching the full Pin by id.
        @Override
        public void onPointSharedEvent(final String s, final Point2 point)
        {
            Logger.log(TAG, "onPointSharedEvent: groupId: " + s + ", point: " + point);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) point.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            if (point.hasDetails)
            {
                new BackgroundTask2(new BackgroundTask()
                {
                    @Override
                    public void run()
                    {
                        // Upsert by id keeps one Pin per point even when the same point is shared
                        // more than once.
                        Pin p = Pin.findById(point.id);
                        if (p != null)
                            p.updateFrom(point, null, null);
                        else
                            p = Pin.create(point, null, null);

                        final Pin pin = p;
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onPointCreated(groupId, pin);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                // On the fetch path listeners run from PointShareApi's callback, not through
                // runOnMainThread, and an error drops the event.
                PointShareApi.fetch(point.id, new PinResultCallback<Pin>()
                {
                    @Override
                    public void onResult(ApiError error, Pin pin)
                    {
                        // Check weather we had an error.
                        if (error != null)
                            return;

                        for (GroupListener listener : groupListeners)
                            listener.onPointCreated(groupId, pin);
                    }
                });
            }
        }

        // Same upsert as onMessageUpdatedEvent but reported through onMessageCreated. A duplicate
        // create event for a stored message updates it and notifies again.
        @Override
        public void onMessageCreatedEvent(final String s, final Message2 message2)
        {
            Logger.log(TAG, "onMessageCreatedEvent: groupId: " + s + ", message: " + message2);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) message2.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    Chat c = Chat.findById(message2.id);
                    if (c != null)
                    {
                        // If found; Update the current chat entry with new data.
                        c.updateFrom(message2, null, null);
                    }
                    else
                        c = Chat.create(message2, null, null);

                    final Chat chat = c;
                    runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Notify all listeners
                            for (GroupListener listener : groupListeners)
                                listener.onMessageCreated(groupId, chat);
                        }
                    });
                }
            }).start();
        }

        // Skips the current user's challenges. challenge.hasContent chooses between storing the
        // event payload and pulling the full challenge from ChallengeService.
        @Override
        public void onChallengeCreatedEvent(final String s, final Post challenge)
        {
            Logger.log(TAG, "onChallengeCreatedEvent: groupId: " + s + ", challenge: " + challenge);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) challenge.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            if (challenge.hasContent)
            {
                new BackgroundTask2(new BackgroundTask()
                {
                    @Override
                    public void run()
                    {
                        // New challenges are built with Challenge.fromSocial; an existing one is
                        // refreshed in place.
                        Challenge c = Challenge.findById(challenge.id);
                        if (c != null)
                            c.updateFrom(challenge, null, null);
                        else
                            c = Challenge.fromSocial(challenge, null, null);

                        final Challenge ch = c;
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onChallengeCreated(groupId, ch);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                // The callback's challenge parameter shadows the event's challenge, so inside
                // onResult the name refers to the fetched object.
                ChallengeService.pullChallenge(challenge.id, new BadgeSeriesResultCallback<Challenge>()
                {
                    @Override
                    public void onResult(ApiError error, Challenge challenge)
                    {
                        // Check to see if any error occurred
                        if (error != null)
                            return;

                        // Notify all listeners of the fetched item.
                        for (GroupListener listener : groupListeners)
                            listener.onChallengeCreated(groupId, challenge);
                    }
                });
            }
        }

        // No current-user filter. Pictures are upserted into Certificate by picture id and
        // reported through onPictureCreated.
        @Override
        public void onPictureCreatedEvent(final String s, final Picture picture)
        {
            Logger.log(TAG, "onPictureCreatedEvent: groupId: " + s + ", picture: " + picture);

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    // Upsert by id, so a repeated create event refreshes the stored Certificate
                    // instead of adding another.
                    Certificate c = Certificate.findById(picture.id);
                    if (c != null) c.updateFrom(picture, null, null);
                    else c = Certificate.create(picture, null, null);
                    final Certificate cert = c;

                    runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (GroupListener listener : groupListeners)
                                listener.onPictureCreated(groupId, cert);
                        }
                    });
                }
            }).start();
        }

        // No current-user filter. The stored MissionProxy with the task's id is deleted and
        // reported; a missing record gives no callback.
        @Override
        public void onMissionDeletedEvent(final String s, final Task task)
        {
            Logger.log(TAG, "onMissionDeletedEvent: groupId: " + s + ", mission: " + task);

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    final MissionProxy m = MissionProxy.findById(task.id);
                    if (m != null)
                    {
                        m.delete();
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onMissionDeleted(groupId, m);
                            }
                        });
                    }
                }
            }).start();
        }

        // Same logic as onRouteSharedEvent: skips the current user's routes, then either upserts
        // the complete payload or fetches by id, and reports through onRouteCreated.
        @Override
        public void onRouteCreatedEvent(final String s, final app.api.model.Route route)
        {
            Logger.log(TAG, "onRouteCreatedEvent: groupId: " + s + ", route: " + route);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) route.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            if (route.complete)
            {
                new BackgroundTask2(new BackgroundTask()
                {
                    @Override
                    public void run()
                    {
                        Route r = Route.findById(route.id);
                        if (r != null)
                            r.updateFrom(route, null, null);
                        else
                            r = Route.create(route, null, null);

                        final Route rt = r;
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onRouteCreated(groupId, rt);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                // The callback's route parameter shadows the event's route, so listeners receive
                // the fetched Route.
                RouteShareApi.fetch(route.id, new RouteResultCallback<Route>()
                {
                    @Override
                    public void onResult(ApiError error, Route route)
                    {
                        // Check to see if any error occurred.
                        if (error != null)
                            return;

                        for (GroupListener listener : groupListeners)
                            listener.onRouteCreated(groupId, route);
                    }
                });
            }
        }

        // No current-user filter. The stored AudioCache with the audio's id is deleted and
        // reported only if it existed.
        @Override
        public void onAudioDeletedEvent(final String s, final Audio audio)
        {
            Logger.log(TAG, "onAudioDeletedEvent: groupId: " + s + ", audio: " + audio);

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    final AudioCache a = AudioCache.findById(audio.id);
                    if (a != null)
                    {
                        a.delete();

                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onAudioDeleted(groupId, a);
                            }
                        });
                    }
                }
            }).start();
        }

        // Same two paths as challenge creation, but listeners are told through onChallengeUpdated;
        // an update for an unknown challenge creates it first.
        @Override
        public void onChallengeUpdatedEvent(final String s, final Post challenge)
        {
            Logger.log(TAG, "onChallengeUpdatedEvent: groupId: " + s + ", challenge: " + challenge);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) challenge.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            if (challenge.hasContent)
            {
                new BackgroundTask2(new BackgroundTask()
                {
                    @Override
                    public void run()
                    {
                        Challenge c = Challenge.findById(challenge.id);
                        if (c != null) c.updateFrom(challenge, null, null);
                        else c = Challenge.fromSocial(challenge, null, null);

                        final Challenge ch = c;
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onChallengeUpdated(groupId, ch);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                // On an error the update is dropped; on success the fetched challenge, which
                // shadows the event's challenge, is sent on from the callback thread.
                ChallengeService.pullChallenge(challenge.id, new BadgeSeriesResultCallback<Challenge>()
                {
                    @Override
                    public void onResult(ApiError error, Challenge challenge)
                    {
                        // Check to see if any error occurred.
                        if (error != null)
                            return;

                        for (GroupListener listener : groupListeners)
                            listener.onChallengeUpdated(groupId, challenge);
                    }
                });
            }
        }

        // Delivers the ids already present in a group. All ids are parsed before any listener is
        // called, so one non-numeric id throws and no listener hears anything. An empty array
        // gives an empty long[] that is still passed on.
        @Override
        public void onUsersInformationReceived(String s, String[] strings)
        {
            Logger.log(TAG, "onUsersAlreadySubscribed: groupId: " + s + ", userIds: " + Arrays.toString(strings));

            final long groupId = Long.parseLong(s);
            // Worked example: strings {"7", "19"} gives ids {7L, 19L}, in the same order.
            final long[] ids = new long[strings.length];
            for (int i = 0; i < strings.length; ++i)
                ids[i] = Long.parseLong(strings[i]);

            for (GroupListener listener : groupListeners)
                listener.onUsersAlreadySubscribed(groupId, ids);
        }

        // Skips the current user's posts. post.hasContent chooses between upserting the event
        // payload into GroupPost and fetching the full post by id; both paths report through
        // onPostUpdated.
        @Override
        public void onPostUpdatedEvent(final String s, final Post2 post)
        {
            Logger.log(TAG, "onPostUpdatedEvent: groupId: " + s + ", post: " + post);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) post.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            if (post.hasContent)
            {
                new BackgroundTask2(new BackgroundTask()
                {
                    @Override
                    public void run()
                    {
                        // An update for a post not yet stored creates it, so listeners get a
                        // GroupPost even when the create event was missed.
                        GroupPost p = GroupPost.findById(post.id);
                        if (p != null)
                            p.updateFrom(post, null, null);
                        else
                            p = GroupPost.create(post, null, null);

                        final GroupPost gp = p;

                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onPostUpdated(groupId, gp);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                // On the fetch path listeners are called from PostRepository's callback, not
                // through runOnMainThread, and any error drops the update.
                PostRepository.fetch(post.id, new PostResultCallback<GroupPost>()
                {
                    @Override
                    public void onResult(ApiError error, GroupPost gp)
                    {
                        // Check to see if any error occurred
                        if (error != null)
                            return;

                        for (GroupListener listener : groupListeners)
                            listener.onPostUpdated(groupId, gp);
                    }
                });
            }
        }

        // Skips the current user's comments; others are upserted into CommentItem by comment id
        // and reported through onCommentCreated.
        @Override
        public void onCommentCreatedEvent(final String s, final Comment comment)
        {
            Logger.log(TAG, "onCommentCreatedEvent: groupId: " + s + ", comment: " + comment);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) comment.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    CommentItem c = CommentItem.findById(comment.id);
                    if (c != null) c.updateFrom(comment, null, null);
                    else c = CommentItem.create(comment, null, null);

                    // c is reassigned by the branch above, so this final copy is captured by the
                    // Runnable.
                    final CommentItem item = c;
                    runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (GroupListener listener : groupListeners)
                                listener.onCommentCreated(groupId, item);
                        }
                    });
                }
            }).start();
        }

        // No current-user filter. Audio is upserted into AudioCache, with new entries built by
        // fromSocialAudio, and reported through onAudioCreated.
        @Override
        public void onAudioCreatedEvent(final String s, final Audio audio)
        {
            Logger.log(TAG, "onAudioCreatedEvent: groupId: " + s + ", audio: " + audio);

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    AudioCache a = AudioCache.findById(audio.id);
                    if (a != null) a.updateFrom(audio, null);
                    else a = AudioCache.fromSocialAudio(audio, null);

                    final AudioCache ac = a;
                    runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (GroupListener listener : groupListeners)
                                listener.onAudioCreated(groupId, ac);
                        }
                    });
                }
            }).start();
        }

        // Identical to onDrawingSharedEvent: skips the current user's drawings, then
        // mapImage.valid chooses between upserting the payload and fetching the drawing by id.
        @Override
        public void onDrawingCreatedEvent(final String s, final MapImage mapImage)
        {
            Logger.log(TAG, "onDrawingCreatedEvent: groupId: " + s + ", drawing: " + mapImage);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) mapImage.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            if (mapImage.valid)
            {
                new BackgroundTask2(new BackgroundTask()
                {
                    @Override
                    public void run()
                    {
                        Drawing drawing = Drawing.findById(mapImage.id);
                        if (drawing != null)
                            drawing.updateFrom(mapImage, null, null);
                        else
                            drawing = Drawing.create(mapImage, null, null);

                        // drawing is reassigned above; the Runnable needs this final copy.
                        final Drawing d = drawing;

                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onDrawingCreated(groupId, d);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                // Fetch-path listeners run from DrawingShareApi's callback, and the event is lost
                // on an error.
                DrawingShareApi.fetchDrawing(mapImage.id, new DrawingResultCallback<Drawing>()
                {
                    @Override
                    public void onResult(ApiError error, Drawing drawing)
                    {
                        // Check to see if any error occurred
                        if (error != null)
                            return;

                        for (GroupListener listener : groupListeners)
                            listener.onDrawingCreated(groupId, drawing);
                    }
                });

            }
        }

        // Skips the current user's deletions. Deletion needs no valid check: only the id is used
        // to find the stored Drawing, and a missing record gives no callback.
        @Override
        public void onDrawingDeletedEvent(final String s, final MapImage mapImage)
        {
            Logger.log(TAG, "onDrawingDeletedEvent: groupId: " + s + ", drawing: " + mapImage);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) mapImage.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);
            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    final Drawing d = Drawing.findById(mapImage.id);
                    // Check weather we already have the drawing object in our db.
                    if (d != null)
                    {
                        d.delete(); // If so then delete.
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onDrawingDeleted(groupId, d);
                            }
                        });
                    }
                }
            }).start();
        }

        // Skips the current user's points. With full details the payload is upserted into Pin;
        // without them the Pin is fetched by id. Both paths end in onPointCreated.
        @Override
        public void onPointCreatedEvent(final String s, final Point2 point)
        {
            Logger.log(TAG, "onPointCreatedEvent: groupId: " + s + ", point: " + point);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) point.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            if (point.hasDetails)
            {
                new BackgroundTask2(new BackgroundTask()
                {
                    @Override
                    public void run()
                    {
                        Pin p = Pin.findById(point.id);
                        if (p != null) p.updateFrom(point, null, null);
                        else p = Pin.create(point, null, null);

                        // p is reassigned by the branch above, so this final copy is what the
                        // Runnable captures.
                        final Pin pin = p;
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onPointCreated(groupId, pin);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                PointShareApi.fetch(point.id, new PinResultCallback<Pin>()
                {
                    @Override
                    public void onResult(ApiError error, Pin pin)
                    {
                        // Check to see if any error occurred
                        if (error != null)
                            return;

                        for (GroupListener listener : groupListeners)
                            listener.onPointCreated(groupId, pin);
                    }
                });
            }
        }

        // Skips the current user's posts. hasContent chooses between upserting the payload into
        // GroupPost and fetching the post by id; both paths report through onPostCreated.
        @Override
        public void onPostCreatedEvent(final String s, final Post2 post)
        {
            Logger.log(TAG, "onPostCreatedEvent: groupId: " + s + ", post: " + post);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) post.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            if (post.hasContent)
            {
                new BackgroundTask2(new BackgroundTask()
                {
                    @Override
                    public void run()
                    {
                        // A create event for a post already stored refreshes it, so repeated
                        // events keep one record and still notify again.
                        GroupPost p = GroupPost.findById(post.id);
                        if (p != null) p.updateFrom(post, null, null);
                        else p = GroupPost.create(post, null, null);

                        final GroupPost gp = p;
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onPostCreated(groupId, gp);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                // The callback parameter post shadows the event's post, so listeners get the
                // fetched GroupPost.
                PostRepository.fetch(post.id, new PostResultCallback<GroupPost>()
                {
                    @Override
                    public void onResult(ApiError error, GroupPost post)
                    {
                        // Check to see if any error occurred
                        if (error != null)
                            return;

                        for (GroupListener listener : groupListeners)
                            listener.onPostCreated(groupId, post);
                    }
                });
            }
        }

        // Same two paths as drawing creation, but reported through onDrawingUpdated; an update for
        // an unknown drawing creates it.
        @Override
        public void onDrawingUpdatedEvent(final String s, final MapImage mapImage)
        {
            Logger.log(TAG, "onDrawingUpdatedEvent: groupId: " + s + ", drawing: " + mapImage);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) mapImage.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            if (mapImage.valid)
            {
                new BackgroundTask2(new BackgroundTask()
                {
                    @Override
                    public void run()
                    {
                        Drawing drawing = Drawing.findById(mapImage.id);
                        if (drawing != null)
                            drawing.updateFrom(mapImage, null, null);
                        else
                            drawing = Drawing.create(mapImage, null, null);

                        final Drawing d = drawing;
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onDrawingUpdated(groupId, d);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                // On the fetch path listeners are called from DrawingShareApi's callback thread,
                // and an error drops the update.
                DrawingShareApi.fetchDrawing(mapImage.id, new DrawingResultCallback<Drawing>()
                {
                    @Override
                    public void onResult(ApiError error, Drawing drawing)
                    {
                        // Check to see if any error occurred
                        if (error != null)
                            return;

                        for (GroupListener listener : groupListeners)
                            listener.onDrawingUpdated(groupId, drawing);
                    }
                });
            }
        }

        // Skips the current user's points. hasDetails chooses between upserting into Pin and
        // fetching by id; both paths report through onPointUpdated.
        @Override
        public void onPointUpdatedEvent(final String s, final Point2 point)
        {
            Logger.log(TAG, "onPointUpdatedEvent: groupId: " + s + ", point: " + point);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) point.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            if (point.hasDetails)
            {
                new BackgroundTask2(new BackgroundTask()
                {
                    @Override
                    public void run()
                    {
                        // An update for a point not yet stored creates it, so listeners always get
                        // a Pin on the stored-payload path.
                        Pin p = Pin.findById(point.id);
                        if (p != null)
                            p.updateFrom(point, null, null);
                        else
                            p = Pin.create(point, null, null);

                        final Pin pin = p;
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onPointUpdated(groupId, pin);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                PointShareApi.fetch(point.id, new PinResultCallback<Pin>()
                {
                    @Override
                    public void onResult(ApiError error, Pin pin)
                    {
                        // Check to see if any error occurred
                        if (error != null)
                            return;

                        for (GroupListener listener : groupListeners)
                            listener.onPointUpdated(groupId, pin);
                    }
                });
            }
        }

        // Skips the current user's deletions; others delete the stored Pin with that id and notify
        // only when it existed.
        @Override
        public void onPointDeletedEvent(final String s, final Point2 point)
        {
            Logger.log(TAG, "onPointDeletedEvent: groupId: " + s + ", point: " + point);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) point.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    final Pin p = Pin.findById(point.id);
                    if (p != null)
                    {
                        p.delete();
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onPointDeleted(groupId, p);
                            }
                        });
                    }
                }
            }).start();
        }

        // Skips the current user's routes. route.complete chooses between upserting the payload
        // and fetching the full route; both paths report through onRouteUpdated.
        @Override
        public void onRouteUpdatedEvent(final String s, final app.api.model.Route route)
        {
            Logger.log(TAG, "onRouteUpdatedEvent: groupId: " + s + ", route: " + route);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) route.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            if (route.complete)
            {
                new BackgroundTask2(new BackgroundTask()
                {
                    @Override
                    public void run()
                    {
                        Route r = Route.findById(route.id);
                        if (r != null)
                            r.updateFrom(route, null, null);
                        else
                            r = Route.create(route, null, null);

                        // r is reassigned above, so this final copy is captured by the Runnable.
                        final Route rr = r;
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onRouteUpdated(groupId, rr);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                // The callback's route parameter shadows the event's route, so listeners get the
                // fetched object, and an error drops the update.
                RouteShareApi.fetch(route.id, new RouteResultCallback<Route>()
                {
                    @Override
                    public void onResult(ApiError error, Route route)
                    {
                        // Check to see if any error occurred
                        if (error != null)
                            return;

                        for (GroupListener listener : groupListeners)
                            listener.onRouteUpdated(groupId, route);
                    }
                });
            }
        }

        // Skips the current user's deletions; others delete the stored Route and report it only if
        // one was found.
        @Override
        public void onRouteDeletedEvent(final String s, final app.api.model.Route route)
        {
            Logger.log(TAG, "onRouteDeletedEvent: groupId: " + s + ", route: " + route);

            Long currentUserId = SettingsHelper.getInstance().getUserId();
            if (Objects.equals((long) route.userId, currentUserId))
                return;

            final long groupId = Long.parseLong(s);

            new BackgroundTask2(new BackgroundTask()
            {
                @Override
                public void run()
                {
                    final Route r = Route.findById(route.id);
                    if (r != null)
                    {
                        r.delete();
                        runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (GroupListener listener : groupListeners)
                                    listener.onRouteDeleted(groupId, r);
                            }
                        });
                    }
                }
            }).start();
        }

        // Worked sequence: CONNECTED with the flag false sends nothing; RECONNECTING sets the
        // flag; the next CONNECTED sends onReconnected to every listener and clears the flag. A
        // DISCONNECTED state in between matches neither branch and leaves the flag set, so the
        // following CONNECTED still counts as a reconnect.
        @Override
        public void onConnectionStateChanged(ConnectionState previousState, ConnectionState newState)
        {
            Logger.log(TAG, "onConnectionStateChange: previousState: " + previousState + ", currentState: " + newState);
            // Checks to see if the connection state is changed to reconnecting.
            if (newState == ConnectionState.RECONNECTING)
                needResubscribe = true;
            // Check to see if the current connection state is CONNECTED
            else if (newState == ConnectionState.CONNECTED)
            {
                // Listeners are called directly on the thread that delivered the state change.
                if (needResubscribe)
                    for (GroupListener listener : groupListeners)
                        listener.onReconnected();
                // Cleared on every CONNECTED, even when already false, so one reconnect produces
                // exactly one onReconnected per listener.
                needResubscribe = false;
            }
        }

        // Only logs; connection errors are not forwarded to listeners.
        @Override
        public void onConnectionError(app.api.model.ApiError apiError)
        {
            Logger.log(TAG, "onAuthorizeError: error: " + apiError);
        }

        // Only logs the message, the code and the exception; listeners are not told.
        @Override
        public void onError(String s, String s1, Exception e)
        {
            Logger.log(TAG, "onError: message: " + s + ", code: " + s1, e);
        }
    };

    /**
     * Private so getInstance is the only way to build one. Because init runs here, the thread that
     * first calls getInstance also runs init's ThreadChecker.check.
     */
    private SessionManager()
    {
        init();
    }

    /**
     * Creation happens inside a lock on the class, so two threads cannot each build an instance;
     * every caller receives the one stored in instance.
     */
    public static SessionManager getInstance()
    {
        synchronized (SessionManager.class)
        {
            if (instance == null)
                instance = new SessionManager();
        }

        return instance;
    }

    /**
     * Reads the presence members of the channel named by the group's id in decimal (group 57 uses
     * key "57") and parses each into a Long in the kit's order. An empty member array gives an
     * empty list, and a non-numeric id throws NumberFormatException.
     */
    public ArrayList<Long> getMemberIds(Group2 group)
    {
        SocialKit2 socialKit = SocialKit2.getInstance();
        String key = String.valueOf(group.getId());
        // A new list is built on each call, so callers may change it without affecting one
        // another.
        ArrayList<Long> memberIds = new ArrayList<Long>();

        String[] membersIds = socialKit.getPresenceMembers(key);
        for (String id : membersIds)
        {
            Long memberId = Long.parseLong(id);
            memberIds.add(memberId);
        }
        return memberIds;
    }

    /**
     * Stores a caller-supplied location for a member, on the same path as onLocationEvent: the
     * group and the member's GroupInfo are looked up in a BackgroundTask2 task, only a Member is
     * updated, and listeners get the GroupInfo id through runOnMainThread. Nothing is sent to the
     * server here; sendLocation does that.
     */
    public void updateLocation(final long groupId, final long memberId, final GeoPoint location)
    {
        new BackgroundTask2(new BackgroundTask()
        {
            @Override
            public void run()
            {
                Group2 group = Group2.findById(groupId, null);
                // Nothing is reported when the group is not stored locally.
                if (group == null) return;

                GroupInfo info = GroupInfo.find(memberId, group);
                if (info instanceof Member)
                {
                    // Listeners receive the GroupInfo's id, not the memberId argument used for the
                    // lookup.
                    final long id = info.getId();
                    ((Member) info).updateLocation(location);

                    runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (GroupListener listener : groupListeners)
                                listener.onLocationUpdated(groupId, id, location);
                        }
                    });
                }
            }
        }).start();
    }

    // The screens ask for the present members of a group under these names as well.

    public ArrayList<Long> getVisibleMemberIds(Group2 group)
    {
        // Each of these names returns the same result as getMemberIds, which is a fresh list of
        // the group's presence members.
        return getMemberIds(group);
    }

    public ArrayList<Long> getUserIds(Group2 group)
    {
        return getMemberIds(group);
    }

    public ArrayList<Long> getApprovedMembers(Group2 group)
    {
        return getMemberIds(group);
    }

    public ArrayList<Long> getSharingMemberIds(Group2 group)
    {
        return getMemberIds(group);
    }

    /**
     * Sends the location to the server with the group id narrowed to int, so group ids must fit in
     * the int range; 3000000000 would be sent as -1294967296. The extra field is a JSON string
     * built by concatenation, so a speed of 2.5 gives {"speed": 2.5}.
     */
    public void sendLocation(long groupId, final long memberId, final GeoPoint location, final StatusInfo statusInfo)
    {
        LocationShareApi.updateLocation((int) groupId, location.getLatitude(), location.getLongitude(),
                "{\"speed\": " + location.getSpeed() + "}", new LocationShareApi.LocationCallback()
                {
                    // The callback's location parameter shadows the outer location argument.
                    @Override
                    public void onResult(boolean result, UserLocation location, app.api.model.ApiError error)
                    {
                        // statusInfo.onUpdated is called only when the result flag is true; a
                        // failure leaves statusInfo untouched, and statusInfo must be non-null for
                        // a success to be recorded.
                        if (result)
                            statusInfo.onUpdated();
                    }
                }, callback());
    }

    /**
     * Adding the same listener twice registers it twice, so it receives each event twice.
     */
    public void addListener(GroupListener groupListener)
    {
        this.groupListeners.add(groupListener);
    }

    /**
     * Removes one occurrence per call; a listener added twice needs two removals.
     */
    public void removeListener(GroupListener groupListener)
    {
        this.groupListeners.remove(groupListener);
    }

    /**
     * Connects only when the kit is not already CONNECTED and at least one presence channel is
     * subscribed; group channels alone never trigger a connect here. This method does not attach
     * the listener; in this class only init does that.
     */
    public void connect()
    {
        SocialKit2 socialKit = SocialKit2.getInstance();
        if (socialKit.getConnectionState() != ConnectionState.CONNECTED)
        {
            String[] arr = socialKit.getPresenceChannels();
            if (arr.length != 0)
            {
                socialKit.connect(true, callback());
                Logger.log(TAG, "connect");
            }
        }
    }

    /**
     * The screens call this when they resume.
     */
    public void refresh()
    {
        // Only reconnects; it does not reload groups or change subscriptions, which needs init.
        connect();
    }

    public void reconnect()
    {
        // Same as refresh: delegates to connect, so it does nothing while connected or while no
        // presence channel is subscribed.
        connect();
    }

    /**
     * Presence channel ids come first, then group channel ids; an id present in both lists appears
     * twice, and a non-numeric id throws NumberFormatException.
     */
    public ArrayList<Long> getAllChannelIds()
    {
        SocialKit2 socialKit = SocialKit2.getInstance();
        ArrayList<Long> groupIds = new ArrayList<Long>();
        for (String id: socialKit.getPresenceChannels())
            groupIds.add(Long.parseLong(id));
        for (String id: socialKit.getGroupChannels())
            groupIds.add(Long.parseLong(id));
        return groupIds;
    }

    /**
     * Re-syncs subscriptions with the stored group info. With no stored GroupInfo, every channel
     * is dropped and the kit disconnected. With one, ChannelRepository.load delivers the user's
     * groups and the callback compares them against the kit's current channels.
     */
    public void init()
    {
        ThreadChecker.check();

        GroupInfo groupInfo = SettingsHelper.getInstance().getGroupInfo();

        if (groupInfo != null)
        {
            // On a load error the callback returns early, leaving existing subscriptions and the
            // connection as they were.
            ChannelRepository.load(groupInfo, null, new ResultCallback2<GroupInfo>()
            {
                @Override
                public void onResult(ApiError error, GroupInfo groupInfo, ArrayList<Group2> groups)
                {
                    // Check the group is fetched.
                    if (error != null)
                        return;

                    SocialKit2 socialKit = SocialKit2.getInstance();
                    // These are mutable copies of the current subscriptions. Every joined group
                    // whose key is found in them is removed, so whatever remains after the loop is
                    // the set of channels to drop.
                    ArrayList<String> groupIds = new ArrayList<String>(Arrays.asList(socialKit.getPresenceChannels()));
                    ArrayList<String> publicGroupIds = new ArrayList<String>(Arrays.asList(socialKit.getGroupChannels()));

                    // Counts the groups the user actually belongs to; if it is still zero after
                    // the loop, the kit is disconnected.
                    int n = 0;
                    // Groups in EMPTY, INVITEE or EXPECTANT state are neither subscribed nor
                    // counted, and any channel already open for them stays in the copies and is
                    // unsubscribed below. Example: presence ["5"], group ["3"], groups 5 PERSONAL,
                    // 9 public, 12 INVITEE. Group 5 is removed from the presence copy and skipped;
                    // for 9 the group copy still holds "3", so there is no connect and 9 is
                    // subscribed; 12 is skipped. Afterwards "3" is unsubscribed and n is 2, so the
                    // kit stays connected.
                    for (Group2 group : groups)
                    {
                        // Validate that current user is a group member.
                        if (group.getMemberStatus() == MemberStatus.EMPTY
                                || group.getMemberStatus() == MemberStatus.INVITEE
                                || group.getMemberStatus() == MemberStatus.EXPECTANT)
                            continue;

                        ++n;
                        String key = String.valueOf(group.getId());

                        // PERSONAL, SECRET and CLOSED groups use presence channels; every other
                        // type uses group channels.
                        if (group.getType() == GroupType.PERSONAL
                                || group.getType() == GroupType.SECRET
                                || group.getType() == GroupType.CLOSED)
                        {
                            // Already subscribed: removing the key marks it as kept, and nothing
                            // more is done for this group.
                            if (groupIds.remove(key))
                                continue;

                            // A connect is started here only when no presence channel remains in
                            // the copy at this point and the kit is DISCONNECTED; this is also
                            // where the listener is attached. If stale presence channels are still
                            // in the copy, no connect happens here.
                            if (groupIds.size() == 0)
                            {
                                if (socialKit.getConnectionState() == ConnectionState.DISCONNECTED)
                                {
                                    socialKit.setListener(listener);
                                    socialKit.connect(true, callback());
                                    Logger.log(TAG, "connect");
                                }
                            }

                            // Attempts to subscribe to the group with the provided group id.
                            socialKit.subscribePresence(key);
                            Logger.log(TAG, "subscribeGroup: groupId: " + key);
                        }
                        else
                        {
                            // The same keep-and-skip rule, applied to group channels.
                            if (publicGroupIds.remove(key))
                                continue;

                            // The same connect condition, checked against the remaining group
                            // channels instead of presence channels.
                            if (publicGroupIds.size() == 0)
                            {
                                if (socialKit.getConnectionState() == ConnectionState.DISCONNECTED)
                                {
                                    socialKit.setListener(listener);
                                    socialKit.connect(true, callback());
                                    Logger.log(TAG, "connect");
                                }
                            }
                            // Subscribes whether or not a connect was started just above.
                            socialKit.subscribeGroup(key);
                            Logger.log(TAG, "subscribePublicGroup: groupId: " + key);
                        }
                    }
                    // Keys left here belong to no joined group that uses presence channels, for
                    // example a group the user left or whose type changed, so they are
                    // unsubscribed.
                    for (String key : groupIds)
                    {
                        socialKit.unsubscribePresence(key);
                        Logger.log(TAG, "unsubscribeGroup: groupId: " + key);
                    }

                    // Group channels that no joined group still uses are unsubscribed in the same
                    // way.
                    for (String key : publicGroupIds)
                    {
                        socialKit.unsubscribeGroup(key);
                        Logger.log(TAG, "unsubscribePublicGroup: groupId: " + key);
                    }
                    // With no joined groups the listener is detached before the disconnect, so the
                    // kit no longer holds this class's handler.
                    if (n == 0) {
                        socialKit.setListener(null);
                        socialKit.disconnect();
                        Logger.log(TAG, "disconnect");
                    }
                }
            });
        }
        else
        {
            // Disconnecting from both types of groups and disconnecting.
            SocialKit2 socialKit = SocialKit2.getInstance();
            // No stored group info: every presence channel is unsubscribed first, then every group
            // channel.
            String[] groupIds = socialKit.getPresenceChannels();
            for (String groupId : groupIds)
            {
                socialKit.unsubscribePresence(groupId);
                Logger.log(TAG, "unsubscribeGroup: " + groupId);
            }
            groupIds = socialKit.getGroupChannels();
            for (String groupId : groupIds)
            {
                socialKit.unsubscribeGroup(groupId);
                Logger.log(TAG, "unsubscribeGroup: " + groupId);
            }
            // The listener is detached and the kit disconnected even when no channel was
            // subscribed.
            socialKit.setListener(null);
            socialKit.disconnect();
            Logger.log(TAG, "disconnect");
        }
    }
}
