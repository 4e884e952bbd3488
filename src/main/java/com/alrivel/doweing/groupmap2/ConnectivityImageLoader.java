package com.alrivel.doweing.groupmap2;

import android.widget.ImageView;

import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.util.ConnectionReceiver;

import java.util.ArrayList;

class ConnectivityImageLoader implements ConnectionReceiver.ConnectionListener {
    final GroupMapFragment fragment;
    final Pin pin;

    ConnectivityImageLoader(GroupMapFragment fragment, Pin pin) {
        this.fragment = fragment;
        this.pin = pin;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        ArrayList<GroupMedia> medias = pin.getMediaList();
        // Only the first media item is loaded. With no media, or when displayObjectWithListener
        // returns false, the pin is checked in at once without an image.
        if (medias.size() == 0 || !fragment.imageLoader.displayObjectWithListener(medias.get(0), new ImageView(fragment.requireContext()), new ImageLoadCallback(this, connected), null)) {
            fragment.activeMembers.remove(pin.getId());
            fragment.checkInPin(pin, connected, null);
        }
    }
}
