/*
 * Copies the camera's current zoom into the player before pins are tagged, so later camera moves
 * start from it.
 */
package com.alrivel.doweing.fragment.group;

class CaptureZoomTask implements Runnable {
    final TrackPlaybackTask task;

    CaptureZoomTask(TrackPlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.player.zoomLevel = task.controller.getCameraPosition().zoom;
    }
}
