/*
 * Given the connection state, starts loading a pin's first media image so PinImageLoadListener can
 * check the pin in with the bitmap. When the pin has no media or displayObjectWithListener returns
 * false, it removes the pin from groupMapItems and checks it in without a bitmap.
 */
package com.alrivel.doweing.groupmap;

import android.widget.ImageView;

import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.util.ConnectionReceiver;

import java.util.ArrayList;

class PinImageConnectionReceiver implements ConnectionReceiver.ConnectionListener {
    final GroupMapFragment fragment;
    final Pin pin;

    PinImageConnectionReceiver(GroupMapFragment fr, Pin pr) {
        fragment = fr;
        pin = pr;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // Because the size test comes first, get(0) is only read on a non-empty list.
        ArrayList<GroupMedia> mediaList = pin.getMediaList();
        // without a loadable first image the pin is drawn with no bitmap
        if (mediaList.size() == 0 || !fragment.utilHelper.displayObjectWithListener(mediaList.get(0), new ImageView(fragment.requireContext()), new PinImageLoadListener(this, connected), null)) {
            fragment.groupMapItems.remove(pin.getId());
            fragment.checkIn(pin, connected, null);
        }
    }
}
