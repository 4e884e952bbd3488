/*
 * Handles a connection-state report for one pin's check-in by loading the pin's first media item
 * into a throwaway ImageView. PhotoLoadListener reports the result when that load finishes.
 */
package com.alrivel.doweing.fragment.group;

import android.widget.ImageView;

import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.util.ConnectionReceiver;

import java.util.ArrayList;

class ConnectionStatusListener implements ConnectionReceiver.ConnectionListener {

    final GroupMapFragment fragment;
    final Pin pin;

    ConnectionStatusListener(GroupMapFragment fragment, Pin pin) {
        this.fragment = fragment;
        this.pin = pin;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        ArrayList list = pin.getMediaList();
        // With no media, or when the loader returns false, the pin leaves checkInPinsById and the
        // result is reported at once without a bitmap.
        if (list.size() == 0 || !fragment.imageLoader.displayObjectWithListener((GroupMedia)list.get(0),
                new ImageView(fragment.requireContext()), new PhotoLoadListener(this, connected), null)) {
            fragment.checkInPinsById.remove(Long.valueOf(pin.getId()));
            fragment.handleCheckInResult(pin, connected, null);
        }
    }
}
