package com.alrivel.doweing.fragment.group.item;

/**
 * A choice of the voice message settings: a duration, and whether it is the chosen one.
 */
public class VoiceOption {

    private final int duration;
    public boolean selected;

    public VoiceOption(int duration, boolean selected) {
        this.duration = duration;
        this.selected = selected;
    }

    public int getDuration() {
        return duration;
    }
}
