/*
 * Reads the camera's current zoom into the player on each point, so a zoom chosen while paused
 * carries forward.
 */
package com.alrivel.doweing.fragment.group;

class RefreshZoomTask implements Runnable {
    final TrackPlaybackTask task;

    RefreshZoomTask(TrackPlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.player.zoomLevel = task.controller.getCameraPosition().zoom;
    }
}
