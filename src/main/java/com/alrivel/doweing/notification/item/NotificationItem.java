/*
 * Wraps an Event for a notification list row: the constructor derives a status, a label and the
 * first audio cache from the event once, and the other fields are plain per-row state that callers
 * set and read back. The derived values are not recomputed if the event changes later.
 */
package com.alrivel.doweing.notification.item;

import com.alrivel.doweing.challenge.AudioCache;
import com.alrivel.doweing.challenge.AudioGuidePin;
import com.alrivel.doweing.challenge.Event;
import com.alrivel.doweing.pin.create.CreatePinFragment;

import java.util.ArrayList;

public class NotificationItem {

    /**
     * Stays -1 unless the source is an AudioGuidePin. In that case it holds whatever
     * CreatePinFragment.findOptionIndex returns.
     */
    private int status = -1;
    private String label;
    private int index = 0;
    private int count = 0;
    private boolean selected = false;
    private float scale = 1f;

    /**
     * Set only when status is 0 or 1. It is null otherwise, or when the event has no audio caches.
     */
    private AudioCache item;

    private Event source;

    public NotificationItem(Event event) {
        source = event;
        initFields();
    }

    private void initFields() {
        if(source instanceof AudioGuidePin) {
            AudioGuidePin option = (AudioGuidePin) source;
            int optionIndex = CreatePinFragment.findOptionIndex(4, option.getOptionValue());
            status = optionIndex;
            label = option.getLabelText();
        }
        // Must run after the AudioGuidePin block because it reads the status set there. A source
        // of any other type keeps status -1 and skips this block.
        if(status == 0 || status == 1) {
            ArrayList<AudioCache> audioCaches = source.getAudioCaches();
            item = audioCaches.size() > 0 ? audioCaches.get(0) : null;
        }
    }

    public int getCount() {
        return count;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public AudioCache getItem() {
        return item;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public Event getSource() {
        return source;
    }

    public int getStatus() {
        return status;
    }

    public float getScale() {
        return scale;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }
}
