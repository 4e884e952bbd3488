/*
 * Turns off zoom, scroll and rotate gestures on the owner's map, leaving camera control to
 * playback; PlaybackTask posts it before every point it plays.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.MapSettings;

class DisableMapGestures implements Runnable {
    final PlaybackTask task;

    DisableMapGestures(PlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Does nothing before the map loads or after dismiss has set map to null.
        if (task.owner.map != null) {
            MapSettings s = task.owner.map.getMapSettings();
            s.setZoomEnabled(false);
            s.setScrollEnabled(false);
            s.setRotateEnabled(false);
        }
    }
}
