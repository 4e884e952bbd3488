/*
 * Opens the item popup for a pin tapped during a pause, reaching the player through the listener's
 * start task; nothing happens for a null pin or for one without items.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.challenge.Pin;

class TappedPinInfoTask implements Runnable {
    final PinClickListener listener;
    final Pin pin;

    TappedPinInfoTask(PinClickListener listener, Pin pin) {
        this.listener = listener;
        this.pin = pin;
    }

    @Override
    public void run() {
        if (pin != null && pin.getItems().size() > 0) {
            TrackingMapPlayer player = listener.playbackStart.task.player;
            player.infoPopup = new TrackInfoPopup(player.context, player.popupContainer, pin.getItems());
            player.infoPopup.show(player.anchorView);
        }
    }
}
