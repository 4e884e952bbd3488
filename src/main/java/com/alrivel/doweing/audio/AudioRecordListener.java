package com.alrivel.doweing.audio;

/**
 * Events of a playback (CacheManager.play). Each event goes to its first name below; a listener
 * overrides whichever name it uses.
 */
public interface AudioRecordListener {

    /**
     * The source is loaded; playing starts right after.
     */
    default void onPrepared(CacheManager player) {
    }

    default void onStarted(CacheManager player) {
        onStart(player);
    }

    default void onStart(CacheManager player) {
    }

    /**
     * Seconds played so far, once a second.
     */
    default void onProgress(int seconds) {
    }

    /**
     * Played to the end.
     */
    default void onCompleted(CacheManager player) {
        onComplete(player);
    }

    default void onComplete(CacheManager player) {
    }

    /**
     * stop() ended a playback that had started.
     */
    default void onStopped(CacheManager player) {
        onStop(player);
    }

    default void onStop(CacheManager player) {
    }

    /**
     * stop() came before the source was loaded.
     */
    default void onCancelled(CacheManager player) {
    }

    /**
     * The source could not be played.
     */
    default void onError(CacheManager player) {
    }
}
