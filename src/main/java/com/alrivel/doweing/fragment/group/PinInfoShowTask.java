/*
 * Opens the item popup for the pin that PinHighlightTask stored, only when the slot holds a pin
 * with at least one item; playback then waits until the popup closes.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.challenge.Pin;

class PinInfoShowTask implements Runnable {
    final TrackPlaybackTask task;
    final Pin[] pins;

    PinInfoShowTask(TrackPlaybackTask task, Pin[] pins) {
        this.task = task;
        this.pins = pins;
    }

    @Override
    public void run() {
        if (pins[0] != null && pins[0].getItems().size() > 0) {
            task.player.infoPopup = new TrackInfoPopup(task.player.context, task.player.popupContainer, pins[0].getItems());
            task.player.infoPopup.show(task.player.anchorView);
        }
    }
}
