/*
 * Runs three activities on one main-thread Handler: a queue of announcements handed one by one to
 * TextToSpeech with QUEUE_ADD, a single preview utterance, and a MediaPlayer playback. Engine
 * callbacks are reposted to that Handler, so the fields are read and written from one thread
 * without locks. A live preview holds the queue back: speakNext returns while previewTaskId is
 * set, and the end of the preview or cancelDownload calls speakNext again. Each utterance id is a
 * prefix plus an announcement hash or a preview task id, which is how an engine callback is
 * matched to its source.
 */
package com.alrivel.doweing.data;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Spoken announcements and audio playback. Announcements (check-in results, ...) wait in a short
 * queue and are spoken one after another with the device's text-to-speech engine; StatusListeners
 * hear START when one begins and IDLE when it ends. showMessage speaks a text at once (the pin
 * editor's preview) and play plays an audio URL; both report to the one DownloadProgressListener.
 * init(Context) must run first (MainActivity does); release() frees the engine and the player.
 * Everything is called and reported on the main thread.
 */
public class AppDataStore {

    /**
     * Announcements kept waiting at most; trim() drops the oldest beyond it.
     */
    private static final int MAX_PENDING = 5;

    /**
     * Passed through to StatusListeners as a tag; nothing in this class branches on it.
     */
    public enum DownloadType {NORMAL, AUDIO_GUIDE, CHECK_IN}

    public enum DownloadStatus {IDLE, START}

    public enum Mode {NORMAL}

    public interface StatusListener {
        void onStatus(DownloadType type, DownloadStatus status);
    }

    /**
     * Progress of one spoken text or played URL, identified by a task id. Progress is in percent.
     * A listener overrides the names it uses; onComplete also reaches onFinish.
     */
    public interface DownloadProgressListener {
        default void onStart(int taskId) {
        }

        default void onProgress(int percent) {
        }

        default void onComplete(int taskId) {
            onFinish(taskId);
        }

        default void onFinish(int taskId) {
        }

        default void onCancel(int taskId) {
        }

        default void onError(int taskId) {
        }
    }

    /**
     * One queued text with its tag. hashCode is not overridden, so its utterance id comes from the
     * object's identity hash, not from the text.
     */
    private static class Announcement {
        final DownloadType type;
        final String text;

        Announcement(DownloadType type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private static final String ANNOUNCEMENT = "announcement-";
    private static final String PREVIEW = "preview-";

    private static AppDataStore instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Announcement> pending = new ArrayDeque<>();
    /**
     * This is a copy-on-write list, so a listener can add or remove listeners inside onStatus
     * without disturbing the loop in notifyStatus.
     */
    private final CopyOnWriteArrayList<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private DownloadProgressListener progressListener;

    private TextToSpeech tts;
    /**
     * Both flags are false while the engine initialises. After onEngineReady exactly one of them
     * is true, until release clears ttsReady.
     */
    private boolean ttsReady;
    private boolean ttsFailed;
    /**
     * The announcement currently handed to the engine. While it is non-null, speakNext starts
     * nothing else.
     */
    private Announcement speaking;
    private String previewText;
    private int previewQueueMode;
    private int previewLength;
    /**
     * -1 means no preview; any other value is the task id of the live preview.
     */
    private int previewTaskId = -1;
    /**
     * Previews and playback draw their task ids from this one counter.
     */
    private int nextTaskId;

    private MediaPlayer player;
    private DownloadType playType;
    private int playTaskId = -1;
    private boolean playing;

    private final Runnable playTick = new Runnable() {
        @Override
        public void run() {
            if (!playing || player == null) return;
            // getDuration returns -1 when the length is unknown, hence the duration > 0 check. For
            // example, 45000 ms played of 180000 gives 45000*100/180000 = 25 percent.
            int duration = player.getDuration();
            if (progressListener != null && duration > 0) {
                progressListener.onProgress(player.getCurrentPosition() * 100 / duration);
            }
            // The tick reschedules itself every second. The loop ends when releasePlayer removes
            // it or when playing turns false.
            handler.postDelayed(this, 1000);
        }
    };

    public static synchronized AppDataStore getInstance() {
        if (instance == null) {
            instance = new AppDataStore();
        }
        return instance;
    }

    public void init(Context context) {
        // Repeat calls are ignored while an engine exists. release sets tts to null, so a later
        // init builds a new engine.
        if (tts != null) return;
        ttsReady = false;
        ttsFailed = false;
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onEngineReady(status == TextToSpeech.SUCCESS);
                    }
                });
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(final String utteranceId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSpeechStarted(utteranceId);
                    }
                });
            }

            @Override
            public void onRangeStart(final String utteranceId, int start, final int end, int frame) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSpeechProgress(utteranceId, end);
                    }
                });
            }

            @Override
            public void onStop(final String utteranceId, boolean interrupted) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A stop or an interruption counts as not done, so a matching preview ends
                        // in onError.
                        onSpeechEnded(utteranceId, false);
                    }
                });
            }

            @Override
            public void onDone(final String utteranceId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSpeechEnded(utteranceId, true);
                    }
                });
            }

            @Override
            public void onError(final String utteranceId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSpeechEnded(utteranceId, false);
                    }
                });
            }
        });
    }

    /**
     * Stops and frees everything; init(Context) starts again.
     */
    public void release() {
        // Pending is cleared first so that the speakNext inside cancelDownload finds nothing to
        // start. The player and the preview are then stopped with their usual onCancel reports,
        // and a speaking announcement still gets its IDLE.
        pending.clear();
        stop();
        cancelDownload();
        if (speaking != null) {
            Announcement ended = speaking;
            speaking = null;
            notifyStatus(ended.type, DownloadStatus.IDLE);
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        // ttsFailed is left as it is; init resets both flags when it builds the next engine.
        ttsReady = false;
    }

    // ---- announcements ----

    public void add(DownloadType type, String text) {
        if (text == null || text.isEmpty()) return;
        pending.add(new Announcement(type, text));
        // Speaking starts at once only when nothing is speaking, no preview is live and the engine
        // is ready. Otherwise the text waits for the next speakNext.
        speakNext();
    }

    /**
     * enqueue, put, submit, postMessage and recordEvent all just call add.
     */
    public void enqueue(DownloadType type, String text) {
        add(type, text);
    }

    public void put(DownloadType type, String text) {
        add(type, text);
    }

    public void submit(DownloadType type, String text) {
        add(type, text);
    }

    public void postMessage(DownloadType type, String text) {
        add(type, text);
    }

    public void recordEvent(DownloadType type, String text) {
        add(type, text);
    }

    /**
     * True while an announcement is spoken or waiting.
     */
    public boolean isBusy() {
        return speaking != null || !pending.isEmpty();
    }

    public boolean isActive() {
        return isBusy();
    }

    public boolean hasPendingNotice() {
        return isBusy();
    }

    public boolean hasMessage() {
        return isBusy();
    }

    public boolean isEmpty() {
        return !isBusy();
    }

    public boolean isFull() {
        // add does not check this; a caller that wants the cap calls trim first.
        return pending.size() >= MAX_PENDING;
    }

    /**
     * Drops the oldest waiting announcements so one more fits.
     */
    public void trim() {
        // With five announcements waiting, one poll leaves four, so the next add brings the queue
        // back to five.
        while (pending.size() >= MAX_PENDING) {
            pending.poll();
        }
    }

    /**
     * Drops the waiting announcements and silences the one being spoken.
     */
    public void clear() {
        pending.clear();
        // clear stops the engine and cancels a live preview only while an announcement is
        // speaking. With none speaking, a preview keeps playing.
        if (speaking != null) {
            Announcement ended = speaking;
            // speaking is set to null before tts.stop, so the onStop callback that follows no
            // longer matches and reports nothing a second time.
            speaking = null;
            if (tts != null) tts.stop();
            cancelDownload();
            notifyStatus(ended.type, DownloadStatus.IDLE);
        }
    }

    public void cancel() {
        clear();
    }

    public void clearPendingNotice() {
        clear();
    }

    public void clearMessage() {
        clear();
    }

    public void addListener(StatusListener listener) {
        // Duplicates are ignored, so each listener hears each status once.
        if (!statusListeners.contains(listener)) statusListeners.add(listener);
    }

    public void removeListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void addStatusListener(StatusListener listener) {
        addListener(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        removeListener(listener);
    }

    // ---- speaking a text at once ----

    /**
     * The text to speak for what the user typed: trimmed, null when nothing is left.
     */
    public static String getErrorMessage(Context context, String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Speaks text with TextToSpeech's queueMode (0 flushes what is spoken, 1 adds after it).
     */
    public void showMessage(Mode mode, String text, int queueMode) {
        if (text == null || text.isEmpty()) return;
        // Any earlier preview is cancelled first, and its onCancel comes before the new preview's
        // onStart.
        cancelDownload();
        previewText = text;
        previewLength = text.length();
        previewQueueMode = queueMode;
        // Example: with nextTaskId 3, the preview gets id 3 and is spoken as the utterance
        // "preview-3".
        previewTaskId = nextTaskId++;
        if (progressListener != null) progressListener.onStart(previewTaskId);
        // If the engine is still starting, the text stays in previewText and onEngineReady speaks
        // it. If the engine has failed, onEngineReady(false) reports onError at once.
        if (ttsReady) speakPreview();
        else if (ttsFailed) onEngineReady(false);
    }

    /**
     * True while a showMessage text is being spoken.
     */
    public boolean isDownloading() {
        return previewTaskId >= 0;
    }

    public void cancelDownload() {
        if (previewTaskId < 0) return;
        int cancelled = previewTaskId;
        // The id is cleared before tts.stop, so the onStop that follows no longer matches PREVIEW
        // plus previewTaskId. The listener then gets only onCancel, not onError as well.
        previewTaskId = -1;
        previewText = null;
        // The engine is stopped only when no announcement is speaking, because stop silences every
        // utterance.
        if (tts != null && speaking == null) tts.stop();
        if (progressListener != null) progressListener.onCancel(cancelled);
        // The preview was holding the queue back; this call lets waiting announcements resume.
        speakNext();
    }

    public void setListener(DownloadProgressListener listener) {
        progressListener = listener;
    }

    public void setProgressListener(DownloadProgressListener listener) {
        setListener(listener);
    }

    // ---- playing a URL ----

    /**
     * Plays the audio at url, stopping what play started before.
     */
    public void play(DownloadType type, String url) {
        // Any previous playback is released first and reported with onCancel.
        stop();
        playType = type;
        playTaskId = nextTaskId++;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Callbacks from a player that was already released or replaced are ignored by
                // comparing mp with the current player.
                if (mp != player) return;
                playing = true;
                mp.start();
                // START is sent only once the player is prepared, so stop and playFailed send IDLE
                // only when playing was true. This keeps START and IDLE paired.
                notifyStatus(playType, DownloadStatus.START);
                if (progressListener != null) progressListener.onStart(playTaskId);
                handler.postDelayed(playTick, 1000);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != player) return;
                int taskId = playTaskId;
                // releasePlayer returns the type before clearing it, so the IDLE report still
                // carries it.
                DownloadType type = releasePlayer();
                notifyStatus(type, DownloadStatus.IDLE);
                if (progressListener != null) progressListener.onComplete(taskId);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp != player) return true;
                playFailed();
                // Returning true marks the error as handled, which keeps MediaPlayer from calling
                // the completion listener afterwards.
                return true;
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            playFailed();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        if (player == null) return;
        int taskId = playTaskId;
        boolean started = playing;
        DownloadType type = releasePlayer();
        if (started) notifyStatus(type, DownloadStatus.IDLE);
        if (progressListener != null) progressListener.onCancel(taskId);
    }

    private void playFailed() {
        int taskId = playTaskId;
        boolean started = playing;
        DownloadType type = releasePlayer();
        if (started) notifyStatus(type, DownloadStatus.IDLE);
        if (progressListener != null) progressListener.onError(taskId);
    }

    private DownloadType releasePlayer() {
        // The tick is removed before the player is freed, so no tick runs against a released
        // player.
        handler.removeCallbacks(playTick);
        if (player != null) {
            player.release();
            player = null;
        }
        playing = false;
        playTaskId = -1;
        DownloadType type = playType;
        playType = null;
        return type;
    }

    // ---- the speech engine ----

    private void onEngineReady(boolean success) {
        // tts is null when release ran before the engine answered, and the late result is dropped.
        if (tts == null) return;
        ttsReady = success;
        ttsFailed = !success;
        if (!success) {
            // On failure, the waiting announcements are dropped and a waiting preview ends in
            // onError.
            pending.clear();
            if (previewTaskId >= 0) {
                int failed = previewTaskId;
                previewTaskId = -1;
                previewText = null;
                if (progressListener != null) progressListener.onError(failed);
            }
            return;
        }
        tts.setLanguage(Locale.getDefault());
        // A preview requested during start-up is spoken first. Its end then calls speakNext for
        // the queue.
        if (previewText != null) {
            speakPreview();
        } else {
            speakNext();
        }
    }

    private void speakPreview() {
        tts.speak(previewText, previewQueueMode, null, PREVIEW + previewTaskId);
        // previewText is cleared once it is handed to the engine, while previewTaskId stays set
        // until the engine reports the end.
        previewText = null;
    }

    private void speakNext() {
        if (!ttsReady || tts == null || speaking != null || previewTaskId >= 0) return;
        Announcement next = pending.poll();
        if (next == null) return;
        speaking = next;
        // QUEUE_ADD appends after anything still sounding, such as a preview.
        tts.speak(next.text, TextToSpeech.QUEUE_ADD, null, ANNOUNCEMENT + next.hashCode());
    }

    private void onSpeechStarted(String utteranceId) {
        if (utteranceId == null) return;
        if (utteranceId.startsWith(ANNOUNCEMENT) && speaking != null) {
            notifyStatus(speaking.type, DownloadStatus.START);
        } else if (utteranceId.equals(PREVIEW + previewTaskId) && progressListener != null) {
            progressListener.onProgress(0);
        }
    }

    private void onSpeechProgress(String utteranceId, int spokenChars) {
        if (utteranceId == null || !utteranceId.equals(PREVIEW + previewTaskId)) return;
        if (progressListener != null && previewLength > 0) {
            // Example: a text of 200 characters with end 50 gives 50*100/200 = 25 percent;
            // Math.min caps any overshoot at 100.
            progressListener.onProgress(Math.min(100, spokenChars * 100 / previewLength));
        }
    }

    private void onSpeechEnded(String utteranceId, boolean done) {
        if (utteranceId == null) return;
        if (utteranceId.startsWith(ANNOUNCEMENT)) {
            // An id from an announcement already cleared by clear or release no longer matches
            // speaking and is ignored.
            if (speaking != null && utteranceId.equals(ANNOUNCEMENT + speaking.hashCode())) {
                Announcement ended = speaking;
                speaking = null;
                notifyStatus(ended.type, DownloadStatus.IDLE);
            }
        } else if (utteranceId.equals(PREVIEW + previewTaskId)) {
            int taskId = previewTaskId;
            previewTaskId = -1;
            if (progressListener != null) {
                if (done) {
                    progressListener.onComplete(taskId);
                } else {
                    progressListener.onError(taskId);
                }
            }
        }
        // Every end, matched or not, tries to start the next announcement.
        speakNext();
    }

    private void notifyStatus(DownloadType type, DownloadStatus status) {
        for (StatusListener listener : statusListeners) {
            listener.onStatus(type, status);
        }
    }
}
