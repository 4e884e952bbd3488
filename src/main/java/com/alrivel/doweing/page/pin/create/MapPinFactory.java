package com.alrivel.doweing.page.pin.create;

import com.alrivel.doweing.challenge.GroupMedia;

/**
 * The state of a voice take that a screen records, plays and then sends or attaches: a pin's voice
 * memo in CreatePinFragment, a voice message in the map screens' chat. The screens set and read
 * the fields directly from their recorder and player callbacks.
 */
public class MapPinFactory {

    /** A recording is running. */
    public boolean recording;
    /** A playback of the take is running. */
    public boolean playing;
    /** The running recording was cancelled, so its file is dropped when it stops. */
    public boolean cancelled;
    /** The recording was shorter than the minimum, so it is not sent. */
    public boolean tooShort;
    /** The take is sent as soon as its recording stops. */
    public boolean sendAfterStop;
    /** The recording is still wanted; cleared when the user stops it. */
    public boolean active;
    /** An audio guide is playing over the map, and whether it may go on. */
    public boolean audioGuideActive;
    public boolean audioGuideEnabled;

    /** Progress of the recording or playback, in the unit the recorder reports. */
    public int progress;
    public int recordProgress;
    public int playProgress;
    /** The input level of the running recording. */
    public int volume;
    /** Seconds recorded so far, and the length of the finished take. */
    public int elapsed;
    public int duration;

    /** The take once it is a media file: the one being edited, and the last one recorded. */
    public GroupMedia currentMedia;
    public GroupMedia media;
    public GroupMedia voiceItem;

    /**
     * Starts from the media already there (an existing voice memo or the last take), or null.
     */
    public MapPinFactory(GroupMedia media) {
        this.currentMedia = media;
        this.media = media;
        this.voiceItem = media;
    }
}
