/*
 * Turns zoom, scroll and rotate gestures back on; PlaybackTask posts it every second while paused,
 * so the user can move the map during a pause.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.MapSettings;

class EnableMapGestures implements Runnable {
    final PlaybackTask task;

    EnableMapGestures(PlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Does nothing before the map loads or after dismiss has set map to null.
        if (task.owner.map != null) {
            MapSettings s = task.owner.map.getMapSettings();
            s.setZoomEnabled(true);
            s.setScrollEnabled(true);
            s.setRotateEnabled(true);
        }
    }
}
