/*
 * Makes the avatar image visible again after a pin's info popup has closed.
 */
package com.alrivel.doweing.fragment.group;

import android.view.View;

class AvatarShowTask implements Runnable {
    final TrackPlaybackTask task;

    AvatarShowTask(TrackPlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.player.avatarView.setVisibility(View.VISIBLE);
    }
}
