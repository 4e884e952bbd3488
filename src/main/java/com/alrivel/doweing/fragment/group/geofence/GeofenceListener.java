package com.alrivel.doweing.fragment.group.geofence;

import java.util.ArrayList;

/**
 * Receives the geofence transitions of a DrawingHelper, in batches, after each location update.
 * Each event has the name the group map screens use, which passes it on to the name the challenge
 * map uses; a listener overrides the names it knows.
 */
public interface GeofenceListener<T> {

    /**
     * Items whose circle the location entered with this update.
     */
    default void onEnterItemCircle(ArrayList<T> items) {
        onEnter(items);
    }

    /**
     * Items whose circle the location was already in and still is.
     */
    default void onMovingInItemCircle(ArrayList<T> items) {
        onDwell(items);
    }

    /**
     * Items whose circle the location left with this update.
     */
    default void onLeftItemCircle(ArrayList<T> items) {
        onExit(items);
    }

    default void onEnter(ArrayList<T> items) {
    }

    default void onDwell(ArrayList<T> items) {
    }

    default void onExit(ArrayList<T> items) {
    }
}
