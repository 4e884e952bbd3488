/*
 * Builds an immutable route record from a JSON string that is either a flat route object or a
 * wrapper holding the route under "route", a user object and a "group" object. Nullable JSON
 * values map to null strings, boxed numbers or a null deletion time, and created and updated times
 * map to 0 when null. Coordinates are turned into Location2 items one at a time from their string
 * form. The wrapper may leave out the description and the coordinates, and complete records
 * whether both came through.
 */
package app.api.model;

import java.text.ParseException;

import app.util.DateParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route {
    public final long           id;
    public final long           userId;
    public final long           groupId;
    /**
     * Boxed so a JSON null parent stays null.
     */
    public final Long           parentId;
    public final String         title;
    public final String         description;
    /**
     * Boxed so a JSON null duration stays null.
     */
    public final Integer        trackingDuration;
    public final String         color;
    public final Location2[]    coordinates;
    public final long           createdAt;
    public final long           updatedAt;
    public final Long           deletedAt;
    /**
     * Always true for a flat route; in the wrapper, true only when both "description" and
     * "coordinates" keys are present.
     */
    public final boolean        complete;

    public Route(String jsonString) throws ParseException, JSONException {
        JSONObject json = new JSONObject(jsonString);

        // Either a plain route object or a wrapper holding the route with its user and group
        if (!json.has("route")) {
            // In the flat shape, every key read here must exist, since get, getLong and
            // getJSONArray throw JSONException for a missing key.
            this.id                 = json.getLong("id");
            this.userId             = json.getLong("user_id");
            this.groupId            = json.getLong("group_id");
            Object value;
            value = json.get("parent_id");
            // The value is parsed from its text form, so both 42 and "42" give 42, while text that
            // is not a whole number throws NumberFormatException.
            this.parentId           = value != JSONObject.NULL ? Long.parseLong(value.toString()) : null;
            value = json.get("title");
            this.title              = value != JSONObject.NULL ? value.toString() : null;
            value = json.get("description");
            this.description        = value != JSONObject.NULL ? value.toString() : null;
            value = json.get("tracking_duration");
            // Parsed from text, so "90" gives 90, but 90.5 becomes "90.5" and throws
            // NumberFormatException.
            this.trackingDuration   = value != JSONObject.NULL ? Integer.parseInt(value.toString()) : null;
            value = json.get("color");
            this.color              = (value != JSONObject.NULL ? value.toString() : null);
            // Required here; an empty array gives a zero-length array rather than null.
            JSONArray coordinates = json.getJSONArray("coordinates");
            this.coordinates = new Location2[coordinates.length()];
            for (int i = 0; i < coordinates.length(); i++) {
                // Each element is read as a string and handed to the Location2 constructor.
                this.coordinates[i] = new Location2(coordinates.getString(i));
            }
            value = json.get("created_at");
            this.createdAt          = (value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0);
            value = json.get("updated_at");
            this.updatedAt          = (value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0);
            value = json.get("deleted_at");
            this.deletedAt          = (value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : null);
            this.complete           = true;
        } else {
            JSONObject   route     = json.getJSONObject("route");
            // The first of creator, updater, deleter, sharer that is present supplies the user id;
            // for example, "deleter" and "sharer" together give the deleter's id.
            String userKey = "creator";
            if (!json.has("creator")) {
                userKey = "updater";
                if (!json.has("updater")) {
                    userKey = "deleter";
                    if (!json.has("deleter")) {
                        userKey = "sharer";
                        if (!json.has("sharer")) {
                            throw new JSONException("can not find creator/updater/deleter/sharer");
                        }
                    }
                }
            }
            JSONObject   user      = json.getJSONObject(userKey);
            JSONObject   group     = json.getJSONObject("group");
            // In this shape the three ids come from three separate objects: the route, the chosen
            // user and the group.
            this.id                 = route.getLong("id");
            this.userId             = user.getLong("id");
            this.groupId            = group.getLong("id");
            Object value;
            value = route.get("parent_id");
            this.parentId           = value != JSONObject.NULL ? Long.parseLong(value.toString()) : null;
            value = route.get("title");
            this.title              = value != JSONObject.NULL ? value.toString() : null;
            // Optional in the wrapper; a missing key and a JSON null both give null.
            this.description        = (route.has("description") && (value = route.get("description")) != JSONObject.NULL ? value.toString() : null);
            value = route.get("tracking_duration");
            this.trackingDuration   = value != JSONObject.NULL ? Integer.parseInt(value.toString()) : null;
            value = route.get("color");
            this.color              = (value != JSONObject.NULL ? value.toString() : null);
            // Optional in the wrapper; when absent the field is null, not an empty array.
            if (route.has("coordinates")) {
                JSONArray coordinates = route.getJSONArray("coordinates");
                this.coordinates = new Location2[coordinates.length()];
                for (int i = 0; i < coordinates.length(); i++) {
                    this.coordinates[i] = new Location2(coordinates.getString(i));
                }
            } else {
                this.coordinates = null;
            }
            value = route.get("created_at");
            this.createdAt          = (value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0);
            value = route.get("updated_at");
            this.updatedAt          = (value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0);
            value = route.get("deleted_at");
            this.deletedAt          = (value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : null);
            // A wrapper with a "description" key but no "coordinates" key gives complete = false
            // with null coordinates.
            this.complete           = route.has("description") && route.has("coordinates");
        }
    }
}
