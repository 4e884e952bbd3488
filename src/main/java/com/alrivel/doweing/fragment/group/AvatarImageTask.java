/*
 * Shows the avatar image and sets it to a fresh render of the avatar marker view, filled from the
 * player's user info, on each played point.
 */
package com.alrivel.doweing.fragment.group;

import android.view.View;

class AvatarImageTask implements Runnable {
    final TrackPlaybackTask task;

    AvatarImageTask(TrackPlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.player.avatarView.setVisibility(View.VISIBLE);
        task.player.avatarView.setImageBitmap(task.player.loadAvatarBitmap(task.player.userInfo, task.player.avatarMarkerView.getAvatarView()));
    }
}
