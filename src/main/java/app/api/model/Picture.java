/*
 * Parses a picture record from one of two shapes: a flat JSON object with point_id, or an envelope
 * holding "picture" and "point" objects. The presence of the "picture" key picks the branch. Both
 * branches read the same keys and apply the same null rules; they differ only in where the id and
 * point id come from.
 */
package app.api.model;

import java.text.ParseException;

import app.util.DateParser;
import org.json.JSONException;
import org.json.JSONObject;

public class Picture {
    public final long id;
    public final long pointId;
    public final String filename;
    public final String url;
    /**
     * 0L when the JSON value is null, because the field is primitive; updatedAt follows the same
     * rule.
     */
    public final long createdAt;
    public final long updatedAt;
    /**
     * null when deleted_at is JSON null, otherwise its parsed timestamp. The key itself must be
     * present in either shape.
     */
    public final Long deletedAt;

    public Picture(String json) throws ParseException, JSONException {

        JSONObject object = new JSONObject(json);
        if (!object.has("picture")) {
            // In the flat shape id and point_id are required numbers with no null fallback.
            id = object.getLong("id");
            this.pointId = object.getLong("point_id");
            Object filename = object.get("filename");
            this.filename = filename != JSONObject.NULL ? filename.toString() : null;
            Object url = object.get("url");
            this.url = url != JSONObject.NULL ? url.toString() : null;
            Object createdAt = object.get("created_at");
            this.createdAt = createdAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", createdAt.toString()) : 0L;
            Object updatedAt = object.get("updated_at");
            this.updatedAt = updatedAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", updatedAt.toString()) : 0L;
            Object deletedAt = object.get("deleted_at");
            this.deletedAt = deletedAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", deletedAt.toString()) : null;
        } else {
            JSONObject picture = object.getJSONObject("picture");
            JSONObject point = object.getJSONObject("point");
            id = picture.getLong("id");
            // In the envelope shape pointId comes from the id of the sibling point object, not
            // from a field of the picture object.
            this.pointId = point.getLong("id");
            Object filename = picture.get("filename");
            this.filename = filename != JSONObject.NULL ? filename.toString() : null;
            Object url = picture.get("url");
            this.url = url != JSONObject.NULL ? url.toString() : null;
            Object createdAt = picture.get("created_at");
            this.createdAt = createdAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", createdAt.toString()) : 0L;
            Object updatedAt = picture.get("updated_at");
            this.updatedAt = updatedAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", updatedAt.toString()) : 0L;
            Object deletedAt = picture.get("deleted_at");
            this.deletedAt = deletedAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", deletedAt.toString()) : null;
        }
    }
}
