/*
 * Stand-in for the vendor VR player's 360 video view com.zenlavik.vr.player.view.FNVRVideoView (a
 * vendor library, not on any public repository): plays the video through android.media.MediaPlayer
 * without drawing the picture, and reports to its OnFN360PlayerListener on the main thread:
 * onStart once playback begins, onProgress every half second while playing, onPause, onStop,
 * onCompletion, and onError when the source cannot be played. Its VRLibrary keeps the mode codes
 * it is switched to. Only the members this app calls.
 */
package com.zenlavik.vr.player.view;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.zenlavik.vr.player.VRLibrary;

public class FNVRVideoView extends FrameLayout {

    private static final long PROGRESS_INTERVAL_MS = 500;

    private final VRLibrary vrLibrary = new VRLibrary();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnFN360PlayerListener listener;
    private MediaPlayer mediaPlayer;
    private boolean prepared;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null || !prepared) return;
            if (listener != null) listener.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            if (mediaPlayer.isPlaying()) handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public FNVRVideoView(Activity activity) {
        super(activity);
    }

    public VRLibrary getVRLibrary() {
        return vrLibrary;
    }

    public void setOnFN360PlayerListener(OnFN360PlayerListener listener) {
        this.listener = listener;
    }

    /** Drops any earlier video, then prepares this one and starts it once it is ready. */
    public void play(Uri uri) {
        release();
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mediaPlayer) return;
                prepared = true;
                mp.start();
                if (listener != null) listener.onStart();
                showProgress();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != mediaPlayer) return;
                handler.removeCallbacks(progressTask);
                if (listener != null) listener.onCompletion();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp != mediaPlayer) return true;
                release();
                if (listener != null) listener.onError();
                return true;
            }
        });
        try {
            player.setDataSource(getContext(), uri);
            player.prepareAsync();
        } catch (Exception e) {
            release();
            if (listener != null) listener.onError();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public void pause() {
        if (!isPlaying()) return;
        mediaPlayer.pause();
        handler.removeCallbacks(progressTask);
        if (listener != null) listener.onPause();
    }

    /** Resumes a prepared video that is not playing. */
    public void start() {
        if (mediaPlayer == null || !prepared || mediaPlayer.isPlaying()) return;
        mediaPlayer.start();
        showProgress();
    }

    public void seekTo(int msec) {
        if (mediaPlayer == null || !prepared) return;
        mediaPlayer.seekTo(msec);
        showProgress();
    }

    public void stop() {
        if (mediaPlayer == null) return;
        if (prepared) mediaPlayer.stop();
        release();
        if (listener != null) listener.onStop();
    }

    private void showProgress() {
        handler.removeCallbacks(progressTask);
        progressTask.run();
    }

    private void release() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }
}
