/*
 * Builds an immutable audio record from JSON in one of two shapes: a flat object, or a wrapper
 * whose "audio" object holds the record and whose "point" object supplies pointId from its own id.
 * Both branches read the same keys the same way. Timestamps are parsed by DateParser as
 * "yyyy-MM-dd HH:mm:ss", and JSON null maps to null, or to 0 for the primitive times. title and
 * lastModified copy filename and updatedAt.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateParser;

public class Audio {

    public final long id;

    public final long pointId;

    public final String filename;

    public final String url;

    public final long createdAt;

    public final long updatedAt;

    public final Long deletedAt;

    /**
     * The audio's name: the filename.
     */
    public final String title;

    /**
     * When the file last changed: updatedAt.
     */
    public final long lastModified;

    /**
     * From the optional "file_size" (bytes); 0 when absent or null.
     */
    public final long fileSize;

    /**
     * From the optional "bundle_id"; null when absent or null.
     */
    public final Long bundleId;

    /**
     * Throws JSONException for a missing required key or a wrapper without a "point" object, and
     * ParseException for a timestamp that doesn't match the pattern.
     */
    public Audio(final String input) throws ParseException, JSONException {

        final JSONObject json = new JSONObject(input);

        // The wrapped shape is chosen only by the presence of an "audio" key, whatever its value;
        // getJSONObject then requires that value to be an object.
        if (!json.has("audio")) {
            this.id = json.getLong("id");

            this.pointId = json.getLong("point_id");

            final Object objFilename = json.get("filename");
            this.filename = objFilename == JSONObject.NULL ? null : objFilename.toString();

            final Object objUrl = json.get("url");
            this.url = objUrl == JSONObject.NULL ? null : objUrl.toString();

            final Object objCreatedAt = json.get("created_at");
            this.createdAt = objCreatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objCreatedAt.toString());

            final Object objUpdatedAt = json.get("updated_at");
            this.updatedAt = objUpdatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objUpdatedAt.toString());

            final Object objDeletedAt = json.get("deleted_at");
            // deleted_at stays null, not 0, when it is JSON null.
            this.deletedAt = objDeletedAt == JSONObject.NULL ? null : DateParser.parse("yyyy-MM-dd HH:mm:ss", objDeletedAt.toString());

            this.title = this.filename;
            this.lastModified = this.updatedAt;
            // file_size is optional: absent or JSON null gives 0 rather than an error.
            this.fileSize = json.has("file_size") && json.get("file_size") != JSONObject.NULL ? json.getLong("file_size") : 0;
            // bundle_id stays null when absent or JSON null, so callers can tell a missing bundle
            // from id 0.
            this.bundleId = json.has("bundle_id") && json.get("bundle_id") != JSONObject.NULL ? json.getLong("bundle_id") : null;
        } else {
            final JSONObject audio = json.getJSONObject("audio");

            final JSONObject point = json.getJSONObject("point");

            this.id = audio.getLong("id");

            // In this shape the point id comes from the sibling "point" object, not from a
            // point_id key inside "audio".
            this.pointId = point.getLong("id");

            final Object objFilename = audio.get("filename");
            this.filename = objFilename == JSONObject.NULL ? null : objFilename.toString();

            final Object objUrl = audio.get("url");
            this.url = objUrl == JSONObject.NULL ? null : objUrl.toString();

            final Object objCreatedAt = audio.get("created_at");
            this.createdAt = objCreatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objCreatedAt.toString());

            final Object objUpdatedAt = audio.get("updated_at");
            this.updatedAt = objUpdatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objUpdatedAt.toString());

            final Object objDeletedAt = audio.get("deleted_at");
            this.deletedAt = objDeletedAt == JSONObject.NULL ? null : DateParser.parse("yyyy-MM-dd HH:mm:ss", objDeletedAt.toString());

            this.title = this.filename;
            this.lastModified = this.updatedAt;
            this.fileSize = audio.has("file_size") && audio.get("file_size") != JSONObject.NULL ? audio.getLong("file_size") : 0;
            this.bundleId = audio.has("bundle_id") && audio.get("bundle_id") != JSONObject.NULL ? audio.getLong("bundle_id") : null;
        }
    }
}
