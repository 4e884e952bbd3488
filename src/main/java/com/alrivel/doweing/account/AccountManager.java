/*
 * Keeps the device's own position flowing to shared groups, to the map on screen and into a
 * recorded track. Fixes from GpsManager arrive through the GpsListener methods and are moved to
 * the main thread by onMain. There onFix drops expired shares, sends the position to each shared
 * group, shows it for the current group and, while recording, feeds the MapTrackingListeners. The
 * sharing map is read and written only under its own lock. updateLocationService is rerun after
 * each change to currentGroupId, sharing or recordingGroupId, so it can start or release the
 * service.
 */
package com.alrivel.doweing.account;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.alrivel.doweing.account.callback.ActionCallback;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.SettingsHelper;
import com.alrivel.doweing.gps.GpsListener;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.manager.callback.ConfirmCallback;
import com.alrivel.doweing.manager.callback.StopSharingCallback;
import com.alrivel.doweing.manager.status.StatusInfo;
import com.alrivel.doweing.manager.tracking.MapTrackingListener;
import com.alrivel.doweing.sharing.listener.GroupChangeListener;
import com.alrivel.doweing.tracking.listener.RouteCalcCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's own position, on top of GpsManager:
 * <ul>
 * <li>Sharing (the "signal"): the groups the user's position is sent to, each until its
 * StatusInfo expires. Every fix is sent to each of them through SessionManager.sendLocation.
 * The start and stop requests answer through a callback whose done runnable tells the
 * GroupChangeListeners.</li>
 * <li>Recording: one track at a time for a group, held by the location service; the
 * MapTrackingListeners get its ticks and fixes, and finishing hands the track to a
 * RouteCalcCallback.</li>
 * </ul>
 * The location service runs while a group screen is open (setCurrentGroupId), while any group is
 * shared or while a track is recorded. Listeners and callbacks are called on the main thread.
 */
public class AccountManager implements GpsListener {

    /**
     * Request code handed to ActivityCompat.requestPermissions; it comes back in the activity's
     * permission result.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 0x5a1;
    /**
     * Done runnable sent with a false answer, so a callback may run done without a null check.
     */
    private static final Runnable NOTHING = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static AccountManager instance;

    /**
     * Main-looper handler behind onMain and the expiry check, so both run their work on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Group id to its sharing request. Insertion order is the order getSharingGroupIds reports.
     * Sharing group 7 again replaces its StatusInfo but keeps 7's original place in that order.
     */
    private final LinkedHashMap<Long, StatusInfo> sharing = new LinkedHashMap<>();
    /**
     * Copy-on-write lists let a listener add or remove listeners while a notification loop runs;
     * the loop keeps iterating its snapshot.
     */
    private final CopyOnWriteArrayList<GroupChangeListener> groupListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<MapTrackingListener> trackingListeners = new CopyOnWriteArrayList<>();

    /**
     * Group on screen or null; while set, it keeps the service running and receives the device's
     * position locally.
     */
    private Long currentGroupId;
    /**
     * Whether this class has started GpsManager's service, so that start and release are each done
     * only once.
     */
    private boolean locationRunning;
    /**
     * Set once enableBackground has been called during the current service run; cleared on each
     * release so the next run enables it again.
     */
    private boolean backgroundEnabled;

    /**
     * Null when nothing is recorded; onTick, onRouteUpdated and the recording part of onFix check
     * it and drop data otherwise.
     */
    private Long recordingGroupId;
    private boolean recordingPaused;
    /**
     * Mirrors of the values the service last reported; startTracking(long) zeroes them.
     */
    private long recordedTime;
    private ArrayList<com.zenlavik.fnmapkit.model.GeoPoint> route = new ArrayList<>();
    private double routeDistance;
    private float routeSpeed;

    /**
     * Shared shape of the callbacks' onResult, so share and unshare serve every public variant
     * through a method reference.
     */
    private interface Answer {
        void onResult(boolean success, Runnable done);
    }

    private final Runnable expiryCheck = new Runnable() {
        @Override
        public void run() {
            // Expiring first matters: scheduleExpiryCheck then takes the minimum over live entries
            // only, instead of finding the just-expired one again and reposting at once.
            expireSharing();
            scheduleExpiryCheck();
        }
    };

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    // ---- the group on screen ----

    public void setCurrentGroupId(final Long groupId) {
        // Posted to the main thread when needed, so currentGroupId is written and the service
        // updated there.
        onMain(new Runnable() {
            @Override
            public void run() {
                currentGroupId = groupId;
                updateLocationService();
            }
        });
    }

    public void setCurrentGroup(Long groupId) {
        setCurrentGroupId(groupId);
    }

    public void setTrackingGroupId(Long groupId) {
        setCurrentGroupId(groupId);
    }

    // ---- sharing ----

    /**
     * The shared group ids, in the order sharing started; expired requests are dropped first.
     */
    public List<Long> getSharingGroupIds() {
        // Drops expired groups before copying; their listeners are told through onMain, later if
        // this is called off the main thread.
        expireSharing();
        synchronized (sharing) {
            return new ArrayList<>(sharing.keySet());
        }
    }

    /**
     * This and the following getters down to getHiddenGroupIds are other names for
     * getSharingGroupIds and return the same list.
     */
    public List<Long> getSignalGroupIds() {
        return getSharingGroupIds();
    }

    public List<Long> getTrackedIds() {
        return getSharingGroupIds();
    }

    public List<Long> getIds() {
        return getSharingGroupIds();
    }

    public List<Long> getJoinedGroupIds() {
        return getSharingGroupIds();
    }

    public List<Long> getGroupIds() {
        return getSharingGroupIds();
    }

    public List<Long> getHiddenGroupIds() {
        return getSharingGroupIds();
    }

    /**
     * Starts sending the position to info.groupId until info.expiry. Without the location
     * permissions they are requested from the activity and the callback gets false; the user can
     * then try again.
     */
    public void startSharing(Activity activity, StatusInfo info, ConfirmCallback callback) {
        // The answer is given before share returns, on the calling thread.
        share(activity, info, callback::onResult);
    }

    public void enableSignal(Activity activity, StatusInfo info, ConfirmCallback callback) {
        startSharing(activity, info, callback);
    }

    /**
     * Despite the shared name, this overload shares the position; startTracking(long) records a
     * track.
     */
    public void startTracking(Activity activity, StatusInfo info, ActionCallback callback) {
        share(activity, info, callback::onResult);
    }

    /**
     * The callback gets false when the group was not shared.
     */
    public void stopSharing(long groupId, StopSharingCallback callback) {
        unshare(groupId, callback::onResult);
    }

    public void disableSignal(long groupId, ConfirmCallback callback) {
        unshare(groupId, callback::onResult);
    }

    /**
     * Unshares the group; the no-argument stopTracking ends a recording instead.
     */
    public void stopTracking(long groupId, ActionCallback callback) {
        unshare(groupId, callback::onResult);
    }

    private void share(Activity activity, final StatusInfo info, final Answer answer) {
        String[] missing = GpsManager.getInstance().getMissingPermissions(activity);
        if (missing.length > 0) {
            // The answer is false at once; a later grant does not resume sharing by itself.
            ActivityCompat.requestPermissions(activity, missing, REQUEST_LOCATION_PERMISSIONS);
            answer.onResult(false, NOTHING);
            return;
        }
        synchronized (sharing) {
            sharing.put(info.groupId, info);
        }
        // The service starts before the expiry check is rescheduled, and that check now also
        // covers the new entry's expiry.
        updateLocationService();
        scheduleExpiryCheck();
        // Listeners hear of the start only if the callback runs done, and then with a one-element
        // list.
        answer.onResult(true, new Runnable() {
            @Override
            public void run() {
                ArrayList<Long> ids = new ArrayList<>();
                ids.add(info.groupId);
                for (GroupChangeListener listener : groupListeners) {
                    listener.onSharingStarted(ids);
                }
            }
        });
    }

    private void unshare(final long groupId, Answer answer) {
        StatusInfo removed;
        synchronized (sharing) {
            removed = sharing.remove(groupId);
        }
        if (removed == null) {
            answer.onResult(false, NOTHING);
            return;
        }
        // May release the service when this group was the last reason to run it. The pending
        // expiry check is left and only reschedules when it fires.
        updateLocationService();
        answer.onResult(true, new Runnable() {
            @Override
            public void run() {
                ArrayList<Long> ids = new ArrayList<>();
                ids.add(groupId);
                for (GroupChangeListener listener : groupListeners) {
                    listener.onSharingStopped(ids);
                }
            }
        });
    }

    /**
     * Called through StatusInfo.onUpdated when a position went out for a shared group.
     */
    public void onStatusUpdated(final StatusInfo info) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Listeners take a map, so the single update is wrapped in one.
                HashMap<Long, StatusInfo> statuses = new HashMap<>();
                statuses.put(info.groupId, info);
                for (GroupChangeListener listener : groupListeners) {
                    listener.onStatusChanged(statuses);
                }
            }
        });
    }

    private void expireSharing() {
        // Expired entries are collected under the lock with one shared now, but listeners are told
        // outside it. This keeps listener code from running while the lock is held.
        final HashMap<Long, StatusInfo> expired = new HashMap<>();
        long now = System.currentTimeMillis();
        synchronized (sharing) {
            Iterator<Map.Entry<Long, StatusInfo>> it = sharing.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, StatusInfo> entry = it.next();
                if (entry.getValue().isExpired(now)) {
                    expired.put(entry.getKey(), entry.getValue());
                    it.remove();
                }
            }
        }
        if (expired.isEmpty()) return;
        onMain(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, since an expiry may have removed the last reason to
                // keep the service running.
                updateLocationService();
                for (GroupChangeListener listener : groupListeners) {
                    listener.onSharingExpired(expired);
                }
            }
        });
    }

    private void scheduleExpiryCheck() {
        // Long.MAX_VALUE marks an empty map. Example: expiries at now+5000 and now+60000 post the
        // check after 5000 ms. An expiry already past gives a delay of 0.
        long next = Long.MAX_VALUE;
        synchronized (sharing) {
            for (StatusInfo info : sharing.values()) {
                next = Math.min(next, info.expiry);
            }
        }
        // Removing first keeps at most one check pending.
        handler.removeCallbacks(expiryCheck);
        if (next != Long.MAX_VALUE) {
            handler.postDelayed(expiryCheck, Math.max(0, next - System.currentTimeMillis()));
        }
    }

    private void sendPosition(Location location) {
        Long userId = SettingsHelper.getInstance().getUserId();
        if (userId == null) return;
        ArrayList<StatusInfo> targets;
        synchronized (sharing) {
            // Copied under the lock so the sendLocation calls run outside it.
            targets = new ArrayList<>(sharing.values());
        }
        if (targets.isEmpty()) return;
        GeoPoint position = GeoPoint.fromLocation(location);
        long now = System.currentTimeMillis();
        for (StatusInfo info : targets) {
            // Each entry is rechecked against this fix's time before it is sent.
            if (!info.isExpired(now)) {
                SessionManager.getInstance().sendLocation(info.groupId, userId, position, info);
            }
        }
    }

    /**
     * The map on screen gets the position of the device locally (SessionManager.updateLocation):
     * the realtime channel does not hand the user their own positions back.
     */
    private void showOnScreen(Location location) {
        Long userId = SettingsHelper.getInstance().getUserId();
        Long groupId = currentGroupId;
        // Nothing is shown without a signed-in user or a group on screen.
        if (userId == null || groupId == null) return;
        SessionManager.getInstance().updateLocation(groupId, userId, GeoPoint.fromLocation(location));
    }

    /**
     * The members of the group whose position is live, as the realtime channel reports them.
     */
    public ArrayList<Long> getSharingMembers(Group2 group) {
        return SessionManager.getInstance().getMemberIds(group);
    }

    // ---- recording ----

    /**
     * Starts a new track for the group; a track already being recorded is dropped.
     */
    public void startTracking(long groupId) {
        recordingGroupId = groupId;
        recordingPaused = false;
        recordedTime = 0;
        route = new ArrayList<>();
        routeDistance = 0;
        routeSpeed = 0;
        // A running service is released and started again, so the new track begins here even when
        // the service was already up for sharing or the screen.
        restartLocationService();
    }

    public void startSharingFor(long groupId) {
        startTracking(groupId);
    }

    public void start(long groupId) {
        startTracking(groupId);
    }

    public void pauseTracking() {
        // Does nothing without a recording. Pausing stops only the track updates; sharing and the
        // on-screen position continue in onFix.
        if (recordingGroupId == null) return;
        recordingPaused = true;
        GpsManager.getInstance().pauseTracking();
    }

    public void pauseRecording() {
        pauseTracking();
    }

    public void pause() {
        pauseTracking();
    }

    public void resumeTracking() {
        if (recordingGroupId == null) return;
        recordingPaused = false;
        GpsManager.getInstance().resumeTracking();
    }

    public void resume() {
        resumeTracking();
    }

    /**
     * Ends the recording and drops the track.
     */
    public void cancelTracking() {
        endRecording();
    }

    public void stopTracking() {
        cancelTracking();
    }

    /**
     * Ends a recording; it does not touch sharing.
     */
    public void stopSharing() {
        cancelTracking();
    }

    public void stop() {
        cancelTracking();
    }

    /**
     * Ends the recording and hands its track to the callback.
     */
    public void finishTracking(final RouteCalcCallback callback) {
        // Taken before endRecording empties route. When nothing is recorded, the callback still
        // runs with an empty track but the distance, speed and time left from the last recording.
        final ArrayList<com.zenlavik.fnmapkit.model.GeoPoint> points = new ArrayList<>(route);
        final double distance = routeDistance;
        final float speed = routeSpeed;
        final long elapsed = recordedTime;
        endRecording();
        // onTrackingStopped was queued or run first by endRecording, so listeners hear of the end
        // before the callback gets the track.
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.onRouteCalculated(points, distance, speed, elapsed);
            }
        });
    }

    public void calculateRoute(RouteCalcCallback callback) {
        finishTracking(callback);
    }

    public void finish(RouteCalcCallback callback) {
        finishTracking(callback);
    }

    /**
     * The group whose track is being recorded, or null.
     */
    public Long getTrackingGroupId() {
        return recordingGroupId;
    }

    public boolean isTrackingPaused() {
        return recordingPaused;
    }

    /**
     * The track recorded so far, its length in metres and its recorded time in milliseconds.
     */
    public ArrayList<com.zenlavik.fnmapkit.model.GeoPoint> getRoute() {
        return new ArrayList<>(route);
    }

    public double getRouteDistance() {
        return routeDistance;
    }

    public long getRecordedTime() {
        return recordedTime;
    }

    private void endRecording() {
        // Fields are reset even when nothing is recorded; only the restart and the notification
        // need a recording.
        final Long groupId = recordingGroupId;
        recordingGroupId = null;
        recordingPaused = false;
        route = new ArrayList<>();
        if (groupId == null) return;
        restartLocationService();
        onMain(new Runnable() {
            @Override
            public void run() {
                for (MapTrackingListener listener : trackingListeners) {
                    listener.onTrackingStopped(groupId);
                }
            }
        });
    }

    // ---- listeners ----

    public void addListener(GroupChangeListener listener) {
        // The contains check keeps duplicates out, so one removeListener call fully detaches a
        // listener.
        if (!groupListeners.contains(listener)) groupListeners.add(listener);
    }

    public void removeListener(GroupChangeListener listener) {
        groupListeners.remove(listener);
    }

    public void addSharingListener(GroupChangeListener listener) {
        addListener(listener);
    }

    public void removeSharingListener(GroupChangeListener listener) {
        removeListener(listener);
    }

    public void addListener(MapTrackingListener listener) {
        if (!trackingListeners.contains(listener)) trackingListeners.add(listener);
    }

    public void removeListener(MapTrackingListener listener) {
        trackingListeners.remove(listener);
    }

    public void addTrackingListener(MapTrackingListener listener) {
        addListener(listener);
    }

    public void removeTrackingListener(MapTrackingListener listener) {
        removeListener(listener);
    }

    // ---- the location service ----

    private void updateLocationService() {
        boolean needed;
        synchronized (sharing) {
            // Read inside the lock because the sharing map is part of the decision.
            needed = currentGroupId != null || recordingGroupId != null || !sharing.isEmpty();
        }
        GpsManager gps = GpsManager.getInstance();
        // Example: one shared group with no screen and no recording gives needed true, so the
        // service starts. Unsharing it gives false, so GpsManager is released.
        if (needed && !locationRunning) {
            // The listener is set before the start so the service's first callbacks reach this
            // instance.
            gps.setListener(this);
            gps.startService();
            locationRunning = true;
        } else if (!needed && locationRunning) {
            gps.release();
            locationRunning = false;
            backgroundEnabled = false;
        }
    }

    /**
     * The service keeps one track from its start, so a new or ended recording restarts it.
     */
    private void restartLocationService() {
        // Only a running service is released; updateLocationService then starts it again if
        // anything still needs it.
        if (locationRunning) {
            GpsManager.getInstance().release();
            locationRunning = false;
            backgroundEnabled = false;
        }
        updateLocationService();
    }

    @Override
    public void onTick(final long elapsedTime) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Ticks arriving after a recording ends are ignored, so recordedTime keeps the
                // last recorded value.
                if (recordingGroupId == null) return;
                recordedTime = elapsedTime;
                for (MapTrackingListener listener : trackingListeners) {
                    listener.onTrackingTick(elapsedTime);
                }
            }
        });
    }

    @Override
    public void onLocationChanged(final Location location, float avgSpeed, long startTime) {
        onMain(new Runnable() {
            @Override
            public void run() {
                onFix(location);
            }
        });
    }

    @Override
    public void onLocationFix(final Location location, boolean onLocation) {
        // Only non-null fixes reported with onLocation true are used.
        if (location == null || !onLocation) return;
        onMain(new Runnable() {
            @Override
            public void run() {
                onFix(location);
            }
        });
    }

    @Override
    public void onRouteUpdated(final ArrayList<com.zenlavik.fnmapkit.model.GeoPoint> routes,
                               final double distance, final float avgSpeed, long startTime) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // A route update with no recording is ignored; a copy of the list is stored.
                if (recordingGroupId == null) return;
                route = new ArrayList<>(routes);
                routeDistance = distance;
                routeSpeed = avgSpeed;
            }
        });
    }

    private void onFix(Location location) {
        boolean shared;
        synchronized (sharing) {
            shared = !sharing.isEmpty();
        }
        // Background location is enabled once per service run, on the first fix that arrives while
        // any group is shared.
        if (shared && !backgroundEnabled) {
            GpsManager.getInstance().enableBackground();
            backgroundEnabled = true;
        }
        // Expiring first keeps positions from going to groups whose time has run out.
        expireSharing();
        sendPosition(location);
        showOnScreen(location);

        // Each listener gets three calls per fix; the distance is the last route update, cast to
        // float, and the time is the last tick.
        if (recordingGroupId == null || recordingPaused) return;
        GeoPoint point = GeoPoint.fromLocation(location);
        for (MapTrackingListener listener : trackingListeners) {
            listener.onTrackingUpdate(point, (float) routeDistance, recordedTime);
            listener.onLocationUpdated(point, location.getAccuracy(), location.getTime());
            listener.onTrackingLocation(point, location.getBearing(), recordingGroupId);
        }
    }

    /**
     * Already on the main thread, the runnable runs inline, so calls from the main thread keep
     * their order without waiting for the queue.
     */
    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
