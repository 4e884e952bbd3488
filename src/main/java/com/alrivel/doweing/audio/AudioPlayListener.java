package com.alrivel.doweing.audio;

/**
 * An AudioRecorderListener under the other names the screens use. Each event goes along its
 * chain of names below, so a listener overrides whichever name it uses. The recorder is always
 * the app's one CacheManager.
 */
public interface AudioPlayListener extends AudioRecorderListener {

    @Override
    default void onStart(AudioRecorder recorder) {
        onCancelRequested(recorder);
    }

    default void onCancelRequested(AudioRecorder recorder) {
        onStarted((CacheManager) recorder);
    }

    default void onStarted(CacheManager recorder) {
    }

    @Override
    default void onProgress(int seconds) {
        onLevelChanged(seconds);
    }

    default void onLevelChanged(int seconds) {
    }

    @Override
    default void onLimitReached(AudioRecorder recorder, String path) {
        onRecordCompleted(recorder, path);
    }

    default void onRecordCompleted(AudioRecorder recorder, String path) {
        onSaved((CacheManager) recorder, path);
    }

    default void onSaved(CacheManager recorder, String path) {
        onComplete(recorder, path);
    }

    @Override
    default void onStop(AudioRecorder recorder, String path) {
        onRecordStopped(recorder, path);
    }

    default void onRecordStopped(AudioRecorder recorder, String path) {
        onStopped((CacheManager) recorder, path);
    }

    default void onStopped(CacheManager recorder, String path) {
    }

    @Override
    default void onCancel(AudioRecorder recorder) {
        onRecordAborted(recorder);
    }

    default void onRecordAborted(AudioRecorder recorder) {
        onCancelled((CacheManager) recorder);
    }

    default void onCancelled(CacheManager recorder) {
    }
}
