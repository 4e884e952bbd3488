/*
 * Clears every overlay and marker from the map, then re-adds the pin markers with index 0.
 */
package com.alrivel.doweing.fragment.group;

class ClearRouteTask implements Runnable {
    final TrackPlaybackTask task;

    ClearRouteTask(TrackPlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.controller.clear();
        task.player.refreshMarkers();
    }
}
