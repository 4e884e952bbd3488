package com.alrivel.doweing.ui.share.draft;

import com.alrivel.doweing.challenge.GroupMedia;

/**
 * The state of a voice message being recorded for the chat: set and read by the screen's recorder
 * callbacks.
 */
public class VoiceRecordState {

    /** A recording is running. */
    public boolean recording;
    /** The running take is dropped when it stops, unless cleared before. */
    public boolean discard;
    /** Seconds recorded so far, and the length of the finished take. */
    public int progress;
    public int duration;
    /** The recorded take once it is a media file. */
    public GroupMedia media;
}
