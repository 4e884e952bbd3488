/*
 * Looks up a readable address for a pin's position with Android's Geocoder and posts it to the pin
 * panel, where SetAddressTextTask writes it into the given TextView only if that pin is still the
 * panel's current pin.
 */
package com.alrivel.doweing.fragment.group;

import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.util.ThreadChecker;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class ReverseGeocodeTask implements Runnable {

    final GroupPinSlidingUpPanel panel;

    final GeoPoint position;

    final Pin pin;

    final TextView textView;

    ReverseGeocodeTask(GroupPinSlidingUpPanel panel, GeoPoint position, Pin pin, TextView textView) {
        this.panel = panel;
        this.position = position;
        this.pin = pin;
        this.textView = textView;
    }

    @Override
    public void run() {
        ThreadChecker.Logger threadId = ThreadChecker.begin();

        final String finalContent;

        // getFromLocation is a blocking call; maxResults of 1 asks for only the best match.
        Geocoder coder = new Geocoder(this.panel.getContext(), Locale.getDefault());
        try {
            List<Address> locations = coder.getFromLocation(this.position.latitude, this.position.longitude, 1);

            if (locations != null && locations.size() > 0) {
                Address addr = locations.get(0);
                String country = addr.getCountryName();
                String state = addr.getAdminArea();
                String city = addr.getLocality();
                String region = addr.getThoroughfare();
                String road = addr.getSubThoroughfare();

                // Country, a hyphen, then state, city, thoroughfare and sub-thoroughfare joined
                // without separators, each null part as empty: country A and city C with the rest
                // null give A-C.
                finalContent = String.format("%s-%s%s%s%s", (country == null ? "" : country), (state == null ? "" : state), (city == null ? "" : city), (region == null ? "" : region), (road == null ? "" : road));
                this.panel.post(new SetAddressTextTask(this, finalContent));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        threadId.end(GroupPinSlidingUpPanel.TAG, "txtConvertToAddress");
    }
}
