/*
 * Posted every second while playback is paused: hides the avatar, re-enables map gestures when a
 * map exists, and installs a PinClickListener so tapped pins open their popups.
 */
package com.alrivel.doweing.fragment.group;

import android.view.View;

class PlaybackStartTask implements Runnable {
    final TrackPlaybackTask task;

    PlaybackStartTask(TrackPlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.player.avatarView.setVisibility(View.GONE);

        if (task.player.map != null) {
            task.player.map.getSettings().setScrollEnabled(true);
            task.player.map.getSettings().setZoomEnabled(true);
            task.player.map.getSettings().setRotateEnabled(true);
        }

        task.controller.setOnMapTapListener(new PinClickListener(this));
    }
}
