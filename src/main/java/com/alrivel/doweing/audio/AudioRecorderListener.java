package com.alrivel.doweing.audio;

/**
 * Events of a voice recording (AudioRecorder.startRecording), called on the main thread. A
 * listener overrides whichever names it uses.
 */
public interface AudioRecorderListener {

    /**
     * Recording has begun.
     */
    default void onStart(AudioRecorder recorder) {
    }

    /**
     * Seconds recorded so far, once a second.
     */
    default void onProgress(int seconds) {
    }

    /**
     * The recording reached its length limit and was saved to path.
     */
    default void onLimitReached(AudioRecorder recorder, String path) {
        onComplete(recorder, path);
    }

    default void onComplete(AudioRecorder recorder, String path) {
    }

    /**
     * stopRecording() ended the recording; it was saved to path.
     */
    default void onStop(AudioRecorder recorder, String path) {
    }

    /**
     * The recording could not start or kept nothing; there is no file.
     */
    default void onCancel(AudioRecorder recorder) {
    }
}
