/*
 * Turns a GeoPoint into a one-line address on the worker thread that loadAddress starts. It then
 * hands the text to AddressTextUpdater through view.post, so the TextView is written on its UI
 * thread. If the lookup returns no address or throws IOException, the coordinate text already
 * shown stays in place. The timing tracker is finished on both paths.
 */
package com.alrivel.doweing.ui.gallery.preview;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.util.ThreadChecker;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class GeocodeTask implements Runnable {

    final TextView view;
    final GeoPoint location;

    GeocodeTask(PreviewPagerAdapter adapter, TextView textView, GeoPoint location) {
        this.view = textView;
        this.location = location;
    }

    @Override
    public void run() {
        ThreadChecker.Tracker tracker = ThreadChecker.startTracking();

        Context context = view.getContext();
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // Asks for at most one result. Geocoder.getFromLocation is a blocking lookup, which is
            // why it runs off the UI thread.
            List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                String country = address.getCountryName();
                String state = address.getAdminArea();
                String locality = address.getLocality(); // City
                String region = address.getThoroughfare(); // Road name
                String district = address.getSubThoroughfare(); // Street number
                // Each missing part becomes an empty string, so the formatted text never contains
                // "null".
                country = country != null ? country : "";
                state = state != null ? state : "";
                locality = locality != null ? locality : "";
                region = region != null ? region : "";
                district = district != null ? district : "";
                // Only the country is followed by a dash; the other parts are joined with no
                // separator. For example, country "A", state "B", empty locality, road "Main St"
                // and number "12" give "A-BMain St12".
                final String text = String.format("%s-%s%s%s%s", country, state, locality, region, district);

                view.post(new AddressTextUpdater(this, text));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        tracker.finish(PreviewPagerAdapter.LOG_TAG, "txtConvertToAddress");
    }
}
