package com.alrivel.doweing.audio;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.alrivel.doweing.AppPreferences;

import java.io.File;
import java.io.IOException;

/**
 * Records one voice clip at a time from the microphone (AAC in an MPEG-4 file). A recording
 * stops by itself after the length chosen in the voice message settings
 * ("voice_message_send_settings", in seconds, 5 by default). The app has one recorder, the
 * CacheManager that also plays audio; getInstance() returns it. Called and reported on the main
 * thread.
 */
public abstract class AudioRecorder {

    private static final int DEFAULT_RECORD_SECONDS = 5;

    final Handler handler = new Handler(Looper.getMainLooper());

    private MediaRecorder recorder;
    private AudioRecorderListener recordListener;
    private File recordFile;
    private int recordedSeconds;
    private int recordLimitSeconds;

    private final Runnable recordTick = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) return;
            recordedSeconds++;
            if (recordListener != null) recordListener.onProgress(recordedSeconds);
            if (recordedSeconds >= recordLimitSeconds) {
                finishRecording(true);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        return CacheManager.getInstance();
    }

    /**
     * Records into a new file in directory. A recording already running is stopped first.
     */
    public void startRecording(String directory, AudioRecorderListener listener) {
        if (recorder != null) finishRecording(false);
        File dir = new File(directory);
        dir.mkdirs();
        recordFile = new File(dir, "record_" + System.currentTimeMillis() + ".m4a");
        recordListener = listener;
        recordedSeconds = 0;
        recordLimitSeconds = Math.max(1, AppPreferences.getInt("voice_message_send_settings", DEFAULT_RECORD_SECONDS));
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            recordFile.delete();
            AudioRecorderListener failed = recordListener;
            recordListener = null;
            if (failed != null) failed.onCancel(this);
            return;
        }
        if (listener != null) listener.onStart(this);
        handler.postDelayed(recordTick, 1000);
    }

    public void stopRecording() {
        if (recorder != null) finishRecording(false);
    }

    /**
     * A recorder that captured nothing throws on stop; then the file is dropped and the listener
     * gets onCancel.
     */
    private void finishRecording(boolean limitReached) {
        handler.removeCallbacks(recordTick);
        boolean kept = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            kept = false;
        }
        recorder.release();
        recorder = null;
        File file = recordFile;
        recordFile = null;
        AudioRecorderListener listener = recordListener;
        recordListener = null;
        if (!kept) {
            file.delete();
            if (listener != null) listener.onCancel(this);
        } else if (listener != null) {
            if (limitReached) {
                listener.onLimitReached(this, file.getAbsolutePath());
            } else {
                listener.onStop(this, file.getAbsolutePath());
            }
        }
    }
}
