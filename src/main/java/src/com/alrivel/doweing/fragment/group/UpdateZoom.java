/*
 * Copies the camera's current zoom into the owner's shared zoom field, which the delay table and
 * MoveMarker read.
 */
package com.alrivel.doweing.fragment.group;

class UpdateZoom implements Runnable {
    final PlaybackTask task;

    UpdateZoom(PlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.owner.zoom = task.controller.getCameraPosition().zoom;
    }
}
