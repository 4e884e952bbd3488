/*
 * Holds one latitude/longitude pair, built from plain values, from JSON text or from an already
 * parsed JSONObject; the last two require the "lat" and "lng" keys.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Location2 {
    public final double latitude;
    public final double longitude;

    public Location2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Location2(String json) throws JSONException {
        JSONObject location = new JSONObject(json);
        this.latitude = location.getDouble("lat");
        this.longitude = location.getDouble("lng");
    }

    public Location2(JSONObject json) throws JSONException {
        this.latitude = json.getDouble("lat");
        this.longitude = json.getDouble("lng");
    }
}
