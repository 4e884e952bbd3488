/*
 * Puts the controls back in their idle state after playback: the record control is hidden and the
 * pause button shows the play icon, which now acts as a restart while finished is set.
 */
package com.alrivel.doweing.fragment.group;

import android.view.View;

import com.alrivel.doweing.R;

class ResetPlaybackUi implements Runnable {
    final PlaybackTask task;

    ResetPlaybackUi(PlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // 播放結束回復初始狀態
        task.owner.recordLayout.setVisibility(View.GONE);
        task.owner.pauseButton.setImageResource(R.drawable.ic_basic_media_play_dk_normal);
    }
}
