/*
 * Parses one user's reported position, either from a flat JSON object or from an envelope whose
 * "group", "creator" and "location" values are read as strings and parsed again. Speed defaults to
 * -1 when none is found.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLocation {
    public final long userId;
    public final double latitude;
    public final double longitude;
    public final float speed;
    public final String params;

    public UserLocation(String json) throws JSONException {
        JSONObject location = new JSONObject(json);
        location.getLong("group_id");
        this.userId = location.getLong("user_id");
        this.latitude = location.getDouble("lat");
        this.longitude = location.getDouble("lng");
        Object params = location.get("params");
        this.params = params != JSONObject.NULL ? params.toString() : null;

        // When params is present, it must be JSON object text, and only its own speed key is
        // consulted. The top-level speed is read only when params is null. Example: params {"a":1}
        // with a top-level speed of 3 still gives -1.
        float speed = -1;
        if (params != JSONObject.NULL) {
            JSONObject paramsJson = new JSONObject(this.params);
            if (paramsJson.has("speed")) { speed = (float) paramsJson.getDouble("speed"); }
        } else {
            if (location.has("speed")) { speed = (float) location.getDouble("speed"); }
        }
        this.speed = speed;
    }

    public UserLocation(String group, String json) throws JSONException {
        JSONObject object = new JSONObject(group);
        new JSONObject(object.getString("group")).getLong("id");
        // userId comes from the creator object's id, and the coordinates and params come from the
        // location object.
        this.userId = new JSONObject(object.getString("creator")).getLong("id");
        JSONObject location = new JSONObject(object.getString("location"));
        this.latitude = location.getDouble("lat");
        this.longitude = location.getDouble("lng");
        Object params = location.get("params");
        this.params = params != JSONObject.NULL ? params.toString() : null;

        float speed = -1;
        if (params != JSONObject.NULL) {
            JSONObject paramsJson = new JSONObject(this.params);
            if (paramsJson.has("speed")) { speed = (float) paramsJson.getDouble("speed"); }
        } else {
            // In this shape the fallback speed is read from the envelope object, not from the
            // location object.
            if (object.has("speed")) { speed = (float) object.getDouble("speed"); }
        }
        this.speed = speed;
    }
}
