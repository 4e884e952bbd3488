/*
 * Hides the avatar image on the main thread when a route's playback walk ends.
 */
package com.alrivel.doweing.fragment.group;

import android.view.View;

class AvatarHideTask implements Runnable {
    final TrackPlaybackTask task;

    AvatarHideTask(TrackPlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.player.avatarView.setVisibility(View.GONE);
    }
}
