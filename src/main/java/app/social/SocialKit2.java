/*
 * Keeps one process-wide real-time connection and turns its channel events into typed callbacks on
 * a Listener. connect() schedules a 30-second retry, detaches the current client and starts a
 * ConnectTask that builds and installs a new client with a ConnectionListener; that listener
 * replays the saved group ids once the client reaches CONNECTED. The two TreeSets of group ids are
 * the shared record of wanted subscriptions: public subscribe calls add to them, unsubscribe calls
 * and disconnect() remove from them, and every access synchronizes on the set itself.
 * ChannelListener parses each event's JSON into a model object and delivers it to the Listener on
 * the main thread.
 */
package app.social;

import android.os.Handler;
import android.os.Looper;

import app.core.sdk.api.result.Result;
import app.api.model.ApiError;
import app.api.model.Audio;
import app.api.model.Comment;
import app.api.model.Labeled;
import app.api.model.MapImage;
import app.api.model.Message2;
import app.api.model.Picture;
import app.api.model.Point2;
import app.api.model.Post;
import app.api.model.Post2;
import app.api.model.Route;
import app.api.model.Task;
import app.api.model.UserLocation;
import app.api.model.Video;
import app.sdk.core.util.AsyncTask2;
import app.sdk.core.util.Logger;
import app.core.sdk.util.PendingTaskQueue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class SocialKit2 {
    static final String TAG = "h";

    /**
     * Created only by init(); getInstance() throws until then. Both synchronize on the class, so
     * concurrent first calls still create a single instance.
     */
    private static SocialKit2 instance;
    /**
     * Read at delivery time by every main-thread runnable and by the AsyncTask2 result callback in
     * connect(); while it is null, events are still parsed but no callback is made.
     */
    Listener listener;
    /**
     * Holds group ids, not channel names: the names are built by prefixing "presence-group." here
     * and "group." in groupChannels. A TreeSet keeps each id once, so subscribing the same group
     * twice records it once, and the replay on CONNECTED walks the ids in sorted order.
     */
    final Set<String> presenceChannels = new TreeSet<>();
    final Set<String> groupChannels = new TreeSet<>();

    /**
     * Null before the first connect() and from the moment connect() detaches the old client until
     * ConnectTask stores the new one. Every method that uses it checks for null first and then
     * only records the id or returns an empty or DISCONNECTED result.
     */
    com.pusher.client.Pusher client;
    /**
     * Holds the retry callbacks scheduled by connect(); each connect() call adds one, and only
     * disconnect() cancels them.
     */
    private PendingTaskQueue pendingTasks = new PendingTaskQueue();
    /**
     * Bound to the main looper, so runnables posted from the client's threads run on the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Identity of the current ConnectionListener; each listener compares itself to this field to
     * decide whether it updates state or only stops its own client.
     */
    com.pusher.client.connection.ConnectionEventListener connectionListener;
    /**
     * Despite the name, disconnect() sets this true and connect() sets it false. While it is true,
     * ConnectionListener calls disconnect() on the current client for every state other than DISCONNECTED
     * or DISCONNECTING.
     */
    boolean reconnectEnabled = true;
    /**
     * True from connect() until ConnectTask installs the new client; while true,
     * getConnectionState() reports CONNECTING without consulting any client.
     */
    boolean connecting = false;

    /**
     * Private so the single instance can only come from init().
     */
    private SocialKit2() {
    }

    /**
     * Runs the runnable at once when the caller is already on the main thread, so it finishes
     * before the caller continues; from any other thread it is queued on the main looper, and
     * queued runnables run in posting order.
     */
    void runOnMainThread(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        mainHandler.post(runnable);
    }


    /**
     * A second call keeps the existing instance, with its listener, sets and client.
     */
    protected static void init() {
        synchronized (SocialKit2.class) {
            if (instance == null) {
                instance = new SocialKit2();
            }
        }
    }

    /**
     * Throws IllegalStateException instead of returning null when init() has not run yet.
     */
    public static SocialKit2 getInstance() {
        synchronized (SocialKit2.class) {
            if (instance == null) {
                throw new IllegalStateException("please call Authorization.initSocialKit() first.");
            }
            return instance;
        }
    }

    /**
     * Forgets every saved group id, so a later connect() does not rebind them. It also cancels the
     * retry that connect() scheduled. The flag is set before calling disconnect() on the client, so the
     * state changes that follow are handled as a requested disconnect.
     */
    public void disconnect() {
        reconnectEnabled = true;
        pendingTasks.cancelAll();
        clearPresenceChannels();
        clearGroupChannels();
        // With no client, only the bookkeeping above happens. If a ConnectTask is still building a
        // client, the flag set above makes that client's ConnectionListener call disconnect() on
        // its first state change other than DISCONNECTED or DISCONNECTING, unless connect() is
        // called again in between.
        if (client == null) return;
        client.disconnect();
    }

    /**
     * One instance per subscription, holding the group id so every callback is reported by group
     * rather than by channel name. The same class serves presence and plain group channels,
     * because a PresenceChannelEventListener is also a ChannelEventListener.
     */
    private class ChannelListener implements com.pusher.client.channel.PresenceChannelEventListener {
        private final String groupId;

        ChannelListener(String groupId) {
            this.groupId = groupId;
        }

        /**
         * Called on the client's thread for each bound event; the raw payload is parsed inside the
         * main-thread runnable, so JSON parsing runs on the UI thread.
         */
        @Override
        public void onEvent(final com.pusher.client.channel.PusherEvent event) {
            // The channel name is used only in the log; deliveries are keyed by the groupId
            // captured when the subscription was made.
            String channelName = event.getChannelName();
            final String eventName = event.getEventName();
            final String data = event.getData();
            Logger.d(TAG, "onEvent: channelName: " + channelName + ", eventName: " + eventName + ", data: " + data);
            SocialKit2.this.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Each event name calls the Listener method named after it, e.g.
                    // message.updated calls onMessageUpdatedEvent.
                    switch (eventName) {
                        // Each case parses the raw data into the model type of its event family; a
                        // parse exception is logged and the event is dropped with no callback.
                        // Parsing happens even when no listener is set. Only JSONException is
                        // caught in this case.
                        case "location.created": {
                            try {
                                UserLocation object = new UserLocation(data, "get");
                                if (listener != null) {
                                    listener.onLocationEvent(groupId, object);
                                }
                            } catch (JSONException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                        }
                        break;
                        // The three message events share Message2 parsing and differ only in the
                        // callback called.
                        case "message.created":
                            try {
                                Message2 object = new Message2(data);
                                if (listener != null) {
                                    listener.onMessageCreatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "message.updated":
                            try {
                                Message2 object = new Message2(data);
                                if (listener != null) {
                                    listener.onMessageUpdatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "message.deleted":
                            try {
                                Message2 object = new Message2(data);
                                if (listener != null) {
                                    listener.onMessageDeletedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        // All four point events, including point.shared, parse into Point2.
                        case "point.created":
                            try {
                                Point2 object = new Point2(data);
                                if (listener != null) {
                                    listener.onPointCreatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "point.updated":
                            try {
                                Point2 object = new Point2(data);
                                if (listener != null) {
                                    listener.onPointUpdatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "point.deleted":
                            try {
                                Point2 object = new Point2(data);
                                if (listener != null) {
                                    listener.onPointDeletedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "point.shared":
                            try {
                                Point2 object = new Point2(data);
                                if (listener != null) {
                                    listener.onPointSharedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        // Routes and, below, drawings follow the same four-event pattern, parsing
                        // into Route and MapImage.
                        case "route.created":
                            try {
                                Route object = new Route(data);
                                if (listener != null) {
                                    listener.onRouteCreatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "route.updated":
                            try {
                                Route object = new Route(data);
                                if (listener != null) {
                                    listener.onRouteUpdatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "route.deleted":
                            try {
                                Route object = new Route(data);
                                if (listener != null) {
                                    listener.onRouteDeletedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "route.shared":
                            try {
                                Route object = new Route(data);
                                if (listener != null) {
                                    listener.onRouteSharedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "drawing.created":
                            try {
                                MapImage object = new MapImage(data);
                                if (listener != null) {
                                    listener.onDrawingCreatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "drawing.updated":
                            try {
                                MapImage object = new MapImage(data);
                                if (listener != null) {
                                    listener.onDrawingUpdatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "drawing.deleted":
                            try {
                                MapImage object = new MapImage(data);
                                if (listener != null) {
                                    listener.onDrawingDeletedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "drawing.shared":
                            try {
                                MapImage object = new MapImage(data);
                                if (listener != null) {
                                    listener.onDrawingSharedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        // post events parse into Post2 while challenge events parse into Post;
                        // post.deleted and challenge.deleted call Listener methods without the
                        // Event suffix.
                        case "post.created":
                            try {
                                Post2 object = new Post2(data);
                                if (listener != null) {
                                    listener.onPostCreatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "post.updated":
                            try {
                                Post2 object = new Post2(data);
                                if (listener != null) {
                                    listener.onPostUpdatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "post.deleted":
                            try {
                                Post2 object = new Post2(data);
                                if (listener != null) {
                                    listener.onPostDeleted(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "challenge.created":
                            try {
                                Post object = new Post(data);
                                if (listener != null) {
                                    listener.onChallengeCreatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "challenge.updated":
                            try {
                                Post object = new Post(data);
                                if (listener != null) {
                                    listener.onChallengeUpdatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "challenge.deleted":
                            try {
                                Post object = new Post(data);
                                if (listener != null) {
                                    listener.onChallengeDeleted(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        // Pictures, audio, video, comments and missions each have only a created
                        // and a deleted event.
                        case "picture.created":
                            try {
                                Picture object = new Picture(data);
                                if (listener != null) {
                                    listener.onPictureCreatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "picture.deleted":
                            try {
                                Picture object = new Picture(data);
                                if (listener != null) {
                                    listener.onPictureDeleted(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "audio.created":
                            try {
                                Audio object = new Audio(data);
                                if (listener != null) {
                                    listener.onAudioCreatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "audio.deleted":
                            try {
                                Audio object = new Audio(data);
                                if (listener != null) {
                                    listener.onAudioDeletedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "video.created":
                            try {
                                Video object = new Video(data);
                                if (listener != null) {
                                    listener.onVideoCreatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "video.deleted":
                            try {
                                Video object = new Video(data);
                                if (listener != null) {
                                    listener.onVideoDeletedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "comment.created":
                            try {
                                Comment object = new Comment(data);
                                if (listener != null) {
                                    listener.onCommentCreatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "comment.deleted":
                            try {
                                Comment object = new Comment(data);
                                if (listener != null) {
                                    listener.onCommentDeletedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        // Mission events parse into the Task model and go to the onMission
                        // callbacks.
                        case "mission.created":
                            try {
                                Task object = new Task(data);
                                if (listener != null) {
                                    listener.onMissionCreatedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        case "mission.deleted":
                            try {
                                Task object = new Task(data);
                                if (listener != null) {
                                    listener.onMissionDeletedEvent(groupId, object);
                                }
                            } catch (JSONException | ParseException e) {
                                Logger.e(TAG, "onEvent(" + eventName + ")", e);
                            }
                            break;
                        // Any other event name is dropped without logging.
                        default:
                            break;
                    }
                }
            });
        }

        /**
         * Forwards the subscription's authentication failure as
         * Listener.onAuthenticationFailure(groupId, message, exception).
         */
        @Override
        public void onAuthenticationFailure(final String message, final Exception exception) {
            // Logged on the client's thread before posting; the group id stays in its saved set,
            // since nothing here removes it.
            Logger.d(TAG, "onAuthenticationFailure: groupId: " + groupId + ", message: " + message, exception);
            SocialKit2.this.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAuthenticationFailure(groupId, message, exception);
                    }
                }
            });
        }

        @Override
        public void onUsersInformationReceived(String channelName, final Set<com.pusher.client.channel.User> users) {
            Logger.d(TAG, "onUsersInformationReceived: channelName: " + channelName + ", users: " + Arrays.toString(users.toArray(new com.pusher.client.channel.User[0])));
            final List<String> userIds = new ArrayList<>();
            for (com.pusher.client.channel.User user : users) {
                userIds.add(user.getId());
            }
            SocialKit2.this.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // An empty user set is delivered as an empty array, not skipped.
                        listener.onUsersInformationReceived(groupId, userIds.toArray(new String[0]));
                    }
                }
            });
        }

        /**
         * Signals only that this group's channel is subscribed. Listener.onSubscriptionSucceeded(groupId)
         * does not say which of the two channel kinds it was.
         */
        @Override
        public void onSubscriptionSucceeded(String channelName) {
            Logger.d(TAG, "onSubscriptionSucceeded: channelName: " + channelName);
            SocialKit2.this.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSubscriptionSucceeded(groupId);
                    }
                }
            });
        }

        /**
         * Forwards only user.getId(), as Listener.onUserSubscribed(groupId, userId).
         */
        @Override
        public void userSubscribed(String channelName, final com.pusher.client.channel.User user) {
            Logger.d(TAG, "userSubscribed: channelName: " + channelName + ", user: " + user);
            SocialKit2.this.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onUserSubscribed(groupId, user.getId());
                    }
                }
            });
        }

        /**
         * Forwards only user.getId(), as Listener.onUserUnsubscribed(groupId, userId).
         */
        @Override
        public void userUnsubscribed(String channelName, final com.pusher.client.channel.User user) {
            Logger.d(TAG, "userUnsubscribed: channelName: " + channelName + ", user: " + user);
            SocialKit2.this.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onUserUnsubscribed(groupId, user.getId());
                    }
                }
            });
        }
    }

    /**
     * Every callback except onConnectionError arrives through runOnMainThread. onConnectionError
     * comes from the AsyncTask2 result callback in connect().
     */
    public interface Listener {
        /**
         * Both states are this package's ConnectionState, mapped from the library's states by
         * ordinal in StateChangeRunnable.
         */
        void onConnectionStateChanged(ConnectionState previousState, ConnectionState newState);

        /**
         * Only errors reported to the current ConnectionListener reach this method; errors of a
         * replaced client are dropped.
         */
        void onError(String message, String code, Exception exception);

        /**
         * Receives the ApiError of a failed ConnectTask result, for example when the token's label
         * is null.
         */
        void onConnectionError(ApiError error);

        /**
         * Called once per successful subscription, so a group subscribed as both presence and
         * plain channel gets two calls.
         */
        void onSubscriptionSucceeded(String groupId);

        void onMessageUpdatedEvent(String groupId, Message2 object);

        void onMessageCreatedEvent(String groupId, Message2 object);

        void onMessageDeletedEvent(String groupId, Message2 object);

        void onAudioDeletedEvent(String groupId, Audio object);

        void onAudioCreatedEvent(String groupId, Audio object);

        void onCommentDeletedEvent(String groupId, Comment object);

        void onCommentCreatedEvent(String groupId, Comment object);

        void onPictureCreatedEvent(String groupId, Picture object);

        void onPictureDeleted(String groupId, Picture object);

        void onUserUnsubscribed(String groupId, String userId);

        void onAuthenticationFailure(String groupId, String message, Exception exception);

        void onUserSubscribed(String groupId, String userId);

        void onPointUpdatedEvent(String groupId, Point2 object);

        void onPointCreatedEvent(String groupId, Point2 object);

        void onPointSharedEvent(String groupId, Point2 object);

        void onPointDeletedEvent(String groupId, Point2 object);

        void onRouteSharedEvent(String groupId, Route object);

        void onRouteCreatedEvent(String groupId, Route object);

        void onRouteDeletedEvent(String groupId, Route object);

        void onRouteUpdatedEvent(String groupId, Route object);

        void onMissionCreatedEvent(String groupId, Task object);

        void onMissionDeletedEvent(String groupId, Task object);

        void onLocationEvent(String groupId, UserLocation object);

        void onVideoCreatedEvent(String groupId, Video object);

        void onVideoDeletedEvent(String groupId, Video object);

        void onChallengeDeleted(String groupId, Post object);

        void onChallengeCreatedEvent(String groupId, Post object);

        void onChallengeUpdatedEvent(String groupId, Post object);

        void onPostUpdatedEvent(String groupId, Post2 object);

        void onPostCreatedEvent(String groupId, Post2 object);

        void onPostDeleted(String groupId, Post2 object);

        void onDrawingSharedEvent(String groupId, MapImage object);

        void onDrawingDeletedEvent(String groupId, MapImage object);

        void onDrawingUpdatedEvent(String groupId, MapImage object);

        void onDrawingCreatedEvent(String groupId, MapImage object);

        /**
         * Ids of the members the presence channel reports for the group, in the set's iteration
         * order.
         */
        void onUsersInformationReceived(String groupId, String[] userIds);
    }

    /**
     * Replaces the single listener; passing null stops all delivery, including runnables already
     * posted, because each reads the field when it runs.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Each call schedules another retry and starts a new ConnectTask on a new cached thread pool,
     * so the new client replaces whatever client existed. reconnect matters only later: when this
     * client reaches DISCONNECTED while the flag is false, true builds a new client with the same
     * token and false just sets the flag.
     */
    public void connect(final boolean reconnect, final Labeled token) {
        // Cleared first so the new client's listener handles state changes normally instead of
        // calling disconnect() on each one.
        reconnectEnabled = false;
        // Set before the client is detached, so getConnectionState() reports CONNECTING rather
        // than DISCONNECTED while the new client is built.
        connecting = true;
        // If the callback fires while the client is not connected, it runs connect() again with
        // the same arguments. Only disconnect() clears pending callbacks, through cancelAll().
        this.pendingTasks.schedule(30000L, new PendingTaskQueue.TimerCallback() {
            @Override
            public void onTimeout(PendingTaskQueue queue) {
                // A retry that finds CONNECTING also calls connect() again. Each retry schedules
                // its own next retry, so a connect() at 0 s that never reaches CONNECTED runs
                // again at about 30 s, 60 s and so on until CONNECTED is seen or disconnect()
                // cancels.
                if (getConnectionState() == ConnectionState.CONNECTED) return;
                Logger.d(TAG, "onPendingResume");
                connect(reconnect, token);
            }
        });
        // The old client is handed to ConnectTask, which calls disconnect() on it only after the new one is
        // built. Nulling the field now means subscribe calls made meanwhile only record the group
        // id.
        final com.pusher.client.Pusher previousClient = this.client;
        client = null;
        // Success only means the new client was installed, not that it connected. A failure, such
        // as a null token, is reported through Listener.onConnectionError(ApiError).
        new AsyncTask2<Result, Void>(new ConnectTask(this, token, reconnect, previousClient), new AsyncTask2.TaskCallback<Result>() {
            @Override
            public void onResult(Result result) {
                // A successful result is ignored; progress reaches the app only through
                // onConnectionStateChanged.
                if (!result.success && listener != null) {
                    listener.onConnectionError(result.error);
                }
            }
        }).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Reads the members the library currently holds for "presence-group." + groupId. It returns an
     * empty array when there is no client, including while connect() builds one, or when this
     * client has no presence channel for the group.
     */
    public String[] getPresenceMembers(String groupId) {
        if (client == null) return new String[0];
        String channelName = "presence-group." + groupId;
        com.pusher.client.channel.PresenceChannel channel = client.getPresenceChannel(channelName);
        if (channel == null) return new String[0];
        List<String> members = new ArrayList<>();
        Set<com.pusher.client.channel.User> channelUsers = channel.getUsers();
        for (com.pusher.client.channel.User user : channelUsers) {
            members.add(user.getId());
        }
        return members.toArray(new String[0]);
    }

    /**
     * Maps by ordinal, so this package's ConnectionState must list its states in the library's
     * order. Example: connecting true gives CONNECTING whatever the client does; connecting false
     * with a null client gives DISCONNECTED.
     */
    public ConnectionState getConnectionState() {
        if (connecting) {
            return ConnectionState.CONNECTING;
        }
        return client == null ? ConnectionState.DISCONNECTED : ConnectionState.values()[client.getConnection().getState().ordinal()];
    }

    /**
     * Only app calls (isResubscribe false) record the id; ConnectionListener passes true while
     * replaying the set under its lock, where the id is already present.
     */
    void subscribePresence(String groupId, boolean isResubscribe) {
        if (!isResubscribe) {
            addPresenceChannel(groupId);
        }
        // Without a client the id is only recorded; it is subscribed when a later client reaches
        // CONNECTED.
        if (client == null) return;
        String channelName = "presence-group." + groupId;
        // Skips a group this client already holds a presence channel for, so a repeated call or a
        // replay on CONNECTED does not subscribe the same channel twice.
        if (client.getPresenceChannel(channelName) == null) {
            Logger.d(TAG, "subscribePresence: channelName: " + channelName);
            // Binds exactly the 32 names listed, which match the cases of onEvent one to one; a
            // new event needs its name here, in subscribeGroup and as a case in onEvent.
            client.subscribePresence(channelName, new ChannelListener(groupId), new String[]{"location.created",
                    "message.created",
                    "message.updated",
                    "message.deleted",
                    "point.created",
                    "point.updated",
                    "point.deleted",
                    "point.shared",
                    "drawing.created",
                    "drawing.updated",
                    "drawing.deleted",
                    "drawing.shared",
                    "route.created",
                    "route.updated",
                    "route.deleted",
                    "route.shared",
                    "post.created",
                    "post.updated",
                    "post.deleted",
                    "challenge.created",
                    "challenge.updated",
                    "challenge.deleted",
                    "picture.created",
                    "picture.deleted",
                    "audio.created",
                    "audio.deleted",
                    "video.created",
                    "video.deleted",
                    "comment.created",
                    "comment.deleted",
                    "mission.created",
                    "mission.deleted"});
        }
    }

    /**
     * Records the group id for later replays and subscribes at once if a client exists.
     */
    public void subscribePresence(String groupId) {
        subscribePresence(groupId, false);
    }

    /**
     * Same flow as subscribePresence, for the "group." channel and the groupChannels set.
     */
    final void subscribeGroup(String groupId, boolean isResubscribe) {
        if (!isResubscribe) {
            addGroupChannel(groupId);
        }
        // Without a client the id stays recorded for the replay on CONNECTED.
        if (client == null) return;
        String channelName = "group." + groupId;
        // Looked up with client.getChannel(), not client.getPresenceChannel() as in subscribePresence.
        if (client.getChannel(channelName) == null) {
            // Reached only when this client has no channel of that name yet; the event list is the
            // same 32 names as for presence channels.
            Logger.d(TAG, "subscribe: channelName: " + channelName);
            // the cast selects the plain (non-presence) channel subscription
            client.subscribe(channelName, (com.pusher.client.channel.ChannelEventListener) new ChannelListener(groupId), new String[]{"location.created",
                    "message.created",
                    "message.updated",
                    "message.deleted",
                    "point.created",
                    "point.updated",
                    "point.deleted",
                    "point.shared",
                    "drawing.created",
                    "drawing.updated",
                    "drawing.deleted",
                    "drawing.shared",
                    "route.created",
                    "route.updated",
                    "route.deleted",
                    "route.shared",
                    "post.created",
                    "post.updated",
                    "post.deleted",
                    "challenge.created",
                    "challenge.updated",
                    "challenge.deleted",
                    "picture.created",
                    "picture.deleted",
                    "audio.created",
                    "audio.deleted",
                    "video.created",
                    "video.deleted",
                    "comment.created",
                    "comment.deleted",
                    "mission.created",
                    "mission.deleted"});
        }
    }

    /**
     * A group id may be in both sets; events from either channel are then reported under the same
     * group id.
     */
    public void subscribeGroup(String groupId) {
        subscribeGroup(groupId, false);
    }

    /**
     * Called only from disconnect(), so no group is replayed afterwards until subscribed again.
     */
    private void clearPresenceChannels() {
        synchronized (presenceChannels) {
            presenceChannels.clear();
        }
    }

    /**
     * Adding an id that is already present leaves the set unchanged.
     */
    private void addPresenceChannel(String groupId) {
        synchronized (presenceChannels) {
            presenceChannels.add(groupId);
        }
    }

    /**
     * Copies the ids into a new sorted array under the lock, so callers can use it without holding
     * the lock or seeing later changes.
     */
    public String[] getPresenceChannels() {
        synchronized (presenceChannels) {
            return presenceChannels.toArray(new String[0]);
        }
    }

    /**
     * Forgets the id before the null check, so even with no client it is not replayed on the next
     * CONNECTED.
     */
    public void unsubscribePresence(String groupId) {
        removePresenceChannel(groupId);
        if (client == null) return;
        String channelName = "presence-group." + groupId;
        Logger.d(TAG, "unsubscribe: channelName: " + channelName);
        client.unsubscribe(channelName);
    }

    /**
     * Called only from disconnect(), together with clearPresenceChannels().
     */
    private void clearGroupChannels() {
        synchronized (groupChannels) {
            groupChannels.clear();
        }
    }

    /**
     * Adding an id that is already present leaves the set unchanged.
     */
    private void addGroupChannel(String groupId) {
        synchronized (groupChannels) {
            groupChannels.add(groupId);
        }
    }

    /**
     * Copies the ids into a new sorted array under the lock, as getPresenceChannels() does.
     */
    public String[] getGroupChannels() {
        synchronized (groupChannels) {
            return groupChannels.toArray(new String[0]);
        }
    }

    /**
     * Forgets the id before the null check, so even with no client it is not replayed on the next
     * CONNECTED.
     */
    public void unsubscribeGroup(String groupId) {
        removeGroupChannel(groupId);
        if (client == null) return;
        String channelName = "group." + groupId;
        Logger.d(TAG, "unsubscribe: channelName: " + channelName);
        client.unsubscribe(channelName);
    }

    /**
     * Removing an id that was never added leaves the set unchanged.
     */
    private void removePresenceChannel(String groupId) {
        synchronized (presenceChannels) {
            presenceChannels.remove(groupId);
        }
    }

    /**
     * Removing an id that was never added leaves the set unchanged.
     */
    private void removeGroupChannel(String groupId) {
        synchronized (groupChannels) {
            groupChannels.remove(groupId);
        }
    }
}
