/*
 * Wipes everything drawn on the map; playback posts it once, before the route is replayed point by
 * point.
 */
package com.alrivel.doweing.fragment.group;

class ClearMap implements Runnable {
    final PlaybackTask task;

    ClearMap(PlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.controller.clear();
    }
}
