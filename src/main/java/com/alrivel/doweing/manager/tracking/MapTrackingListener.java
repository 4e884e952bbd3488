package com.alrivel.doweing.manager.tracking;

import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.TrackPoint;

/**
 * Live events of a track recording (AccountManager.startTracking(long)). Every event is sent
 * under each of its names, with the values that name carries; a listener overrides the names it
 * uses.
 */
public interface MapTrackingListener {

    /**
     * Recorded time in milliseconds, once a second while recording.
     */
    default void onTrackingTick(long elapsed) {
        onDurationUpdated(elapsed);
    }

    default void onDurationUpdated(long duration) {
    }

    /**
     * A new fix while recording, with the track length so far in metres and the recorded time.
     */
    default void onTrackingUpdate(TrackPoint point, float distance, long elapsed) {
    }

    /**
     * The same fix with its accuracy in metres and its time (epoch milliseconds).
     */
    default void onLocationUpdated(GeoPoint point, float accuracy, long time) {
    }

    /**
     * The same fix with its bearing in degrees and the recorded group's id.
     */
    default void onTrackingLocation(TrackPoint point, float bearing, long groupId) {
    }

    /**
     * The recording for the group ended (finished or discarded).
     */
    default void onTrackingStopped(long groupId) {
    }
}
