/*
 * Plays one audio source at a time through a MediaPlayer and, through its AudioRecorder base,
 * records voice clips; getInstance returns the one shared instance. play() first stops the current
 * source, then prepares the new one asynchronously; the prepared, completion and error callbacks
 * each check that they belong to the current player before acting. The preparing and playing
 * flags, the listener and the progress tick are reset together by releasePlayer, which hands back
 * the listener so the caller can report the ending to it once.
 */
package com.alrivel.doweing.audio;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The app's audio: plays one source at a time (a file path or a URL) and, as the AudioRecorder,
 * records one voice clip at a time. Listeners are called on the main thread; the methods are
 * called on the main thread.
 */
public class CacheManager extends AudioRecorder {

    /**
     * Created on first getInstance call; the method is synchronized so two threads cannot each
     * create one.
     */
    private static CacheManager instance;

    private MediaPlayer player;
    private AudioRecordListener playListener;
    /**
     * preparing is true from prepareAsync until onPrepared, playing from then until release; both
     * are false otherwise.
     */
    private boolean preparing;
    private boolean playing;

    private final Runnable playTick = new Runnable() {
        @Override
        public void run() {
            if (!playing || player == null) return;
            // Reports whole seconds: a position of 2500 ms gives 2.
            if (playListener != null) playListener.onProgress(player.getCurrentPosition() / 1000);
            handler.postDelayed(this, 1000);
        }
    };

    private CacheManager() {
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    // ---- playback ----

    /**
     * Stops what is playing (its listener gets onStopped or onCancelled) and starts source.
     */
    public void play(String source, AudioRecordListener listener) {
        // Stopping first lets the previous listener get onStopped or onCancelled before this
        // listener replaces it.
        stop();
        playListener = listener;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // releasePlayer nulls player, so callbacks from a released or replaced player
                // never match and are ignored.
                if (mp != player) return;
                preparing = false;
                playing = true;
                mp.start();
                if (playListener != null) {
                    playListener.onPrepared(CacheManager.this);
                    playListener.onStarted(CacheManager.this);
                }
                handler.postDelayed(playTick, 1000);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != player) return;
                // Released before notifying, so a listener that calls play() again starts from a
                // clean state.
                AudioRecordListener listener = releasePlayer();
                if (listener != null) listener.onCompleted(CacheManager.this);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp != player) return true;
                AudioRecordListener listener = releasePlayer();
                if (listener != null) listener.onError(CacheManager.this);
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(source);
            // Set only after setDataSource succeeds; a bad source goes to onError with the flags
            // already cleared.
            preparing = true;
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            AudioRecordListener failed = releasePlayer();
            if (failed != null) failed.onError(this);
        }
    }

    public void startPlayback(String source, AudioRecordListener listener) {
        play(source, listener);
    }

    public void stop() {
        if (player == null) return;
        // Chooses the event: onStopped if the source was sounding, onCancelled if it was still
        // preparing.
        boolean started = playing;
        if (started) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
                // released by the player itself; nothing left to stop
            }
        }
        AudioRecordListener listener = releasePlayer();
        if (listener == null) return;
        if (started) {
            listener.onStopped(this);
        } else {
            listener.onCancelled(this);
        }
    }

    public void stopPlayback() {
        stop();
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * True while a source is loaded but not yet sounding.
     */
    public boolean isPaused() {
        return preparing;
    }

    /**
     * Length of the playing source in milliseconds, 0 when nothing plays.
     */
    public int getDuration() {
        // 0 while the source is still preparing, as well as when nothing is loaded.
        return playing && player != null ? player.getDuration() : 0;
    }

    /**
     * Removes the tick, releases the player, clears both flags and detaches the listener,
     * returning it for the caller to notify.
     */
    private AudioRecordListener releasePlayer() {
        handler.removeCallbacks(playTick);
        if (player != null) {
            player.release();
            player = null;
        }
        preparing = false;
        playing = false;
        AudioRecordListener listener = playListener;
        playListener = null;
        return listener;
    }
}
