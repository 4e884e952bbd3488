/*
 * Builds an immutable video record from a JSON string that is either a flat video object or a
 * wrapper holding the video under "video" beside a "point" object. In the wrapper, the point id
 * comes from the point object and not from the video itself. Text fields become null for JSON
 * null, the created and updated times become 0, and the deletion time stays null.
 */
package app.api.model;

import java.text.ParseException;

import app.util.DateParser;
import org.json.JSONException;
import org.json.JSONObject;

public class Video {
    public final long   id;
    public final long   pointId;
    public final String filename;
    public final String url;
    public final long   createdAt;
    public final long   updatedAt;
    /**
     * Boxed so a JSON null deletion time stays null, unlike the two other timestamps, which fall
     * back to 0.
     */
    public final Long   deletedAt;

    public Video(String jsonString) throws ParseException, JSONException {
        JSONObject json = new JSONObject(jsonString);

        // Either a plain video object or a wrapper holding the video with its point
        if (!json.has("video")) {
            // The flat shape needs "id" and "point_id" along with every key read below; a missing
            // key throws JSONException.
            this.id             = json.getLong("id");
            this.pointId        = json.getLong("point_id");
            Object value;
            value = json.get("filename");
            this.filename       = (value != JSONObject.NULL ? value.toString() : null);
            value = json.get("url");
            this.url            = (value != JSONObject.NULL ? value.toString() : null);
            value = json.get("created_at");
            // Each timestamp must match the pattern or ParseException is thrown.
            this.createdAt      = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0;
            value = json.get("updated_at");
            this.updatedAt      = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0;
            value = json.get("deleted_at");
            this.deletedAt      = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : null;
        } else {
            // Both "video" and "point" must be objects, or getJSONObject throws JSONException.
            JSONObject resource         = json.getJSONObject("video");
            JSONObject point            = json.getJSONObject("point");
            this.id                     = resource.getLong("id");
            // The id is taken from the point object, so no "point_id" inside the video is needed.
            this.pointId                = point.getLong("id");
            Object value;
            value = resource.get("filename");
            this.filename               = (value != JSONObject.NULL ? value.toString() : null);
            value = resource.get("url");
            this.url                    = (value != JSONObject.NULL ? value.toString() : null);
            value = resource.get("created_at");
            this.createdAt              = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0;
            value = resource.get("updated_at");
            this.updatedAt              = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0;
            value = resource.get("deleted_at");
            this.deletedAt              = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : null;
        }
    }
}
