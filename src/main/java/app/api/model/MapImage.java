/*
 * Builds an immutable map image record with three geographic corners, from JSON in one of two
 * shapes: flat, or a wrapper with "drawing", a user object and "group". Both branches read the
 * same keys and parse timestamps with DateParser as "yyyy-MM-dd HH:mm:ss". Each corner is built as
 * a Location2 from a latitude and longitude pair. In the wrapper, userId and groupId come from the
 * sibling objects rather than from user_id and group_id.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateParser;

public class MapImage {

    public final long id;

    public final long userId;

    public final long groupId;

    public final Long parentId;

    public final String url;

    public final Location2 topLeft;

    public final Location2 topRight;

    public final Location2 bottomLeft;

    public final long createdAt;

    public final long updatedAt;

    public final Long deletedAt;

    public final boolean valid;

    /**
     * Throws JSONException for a missing or non-numeric required key, including any of the six
     * corner coordinates, and ParseException for a malformed timestamp.
     */
    public MapImage(final String input) throws ParseException, JSONException {

        final JSONObject json = new JSONObject(input);

        if (!json.has("drawing")) {
            this.id = json.getLong("id");

            this.userId = json.getLong("user_id");

            this.groupId = json.getLong("group_id");

            final Object objParentId = json.get("parent_id");
            // parent_id goes through its text form, so 7 and "7" both give 7L, and JSON null gives
            // null.
            this.parentId = objParentId == JSONObject.NULL ? null : Long.parseLong(objParentId.toString());

            final Object objFilename = json.get("filename");
            final String filename = objFilename == JSONObject.NULL ? null : objFilename.toString();

            final Object objUrl = json.get("url");
            this.url = objUrl == JSONObject.NULL ? null : objUrl.toString();

            // Corner keys pair as prefix_lat and prefix_lng: tl for topLeft, tr for topRight and
            // bl for bottomLeft.
            this.topLeft = new Location2(json.getDouble("tl_lat"), json.getDouble("tl_lng"));

            this.topRight = new Location2(json.getDouble("tr_lat"), json.getDouble("tr_lng"));

            this.bottomLeft = new Location2(json.getDouble("bl_lat"), json.getDouble("bl_lng"));

            final Object objCreatedAt = json.get("created_at");
            this.createdAt = objCreatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objCreatedAt.toString());

            final Object objUpdatedAt = json.get("updated_at");
            this.updatedAt = objUpdatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objUpdatedAt.toString());

            final Object objDeletedAt = json.get("deleted_at");
            // A JSON null deleted_at gives null, while a null created_at or updated_at gives 0.
            this.deletedAt = objDeletedAt == JSONObject.NULL ? null : DateParser.parse("yyyy-MM-dd HH:mm:ss", objDeletedAt.toString());
        } else {
            final JSONObject drawing = json.getJSONObject("drawing");

            final JSONObject user;
            // The user is the first of creator, updater, deleter and sharer found, so a body with
            // creator and deleter uses creator's id.
            if (json.has("creator")) {
                user = json.getJSONObject("creator");
            } else if (json.has("updater")) {
                user = json.getJSONObject("updater");
            } else if (json.has("deleter")) {
                user = json.getJSONObject("deleter");
            } else if (json.has("sharer")) {
                user = json.getJSONObject("sharer");
            } else {
                // A wrapper with none of the four user keys fails instead of yielding a record
                // without an owner.
                throw new JSONException("can not find creator/updater/deleter/sharer");
            }

            // The wrapper must also have a "group" object, whose id becomes groupId.
            final JSONObject group = json.getJSONObject("group");

            this.id = drawing.getLong("id");

            this.userId = user.getLong("id");

            this.groupId = group.getLong("id");

            final Object objParentId = drawing.get("parent_id");
            this.parentId = objParentId == JSONObject.NULL ? null : Long.parseLong(objParentId.toString());

            final Object objFilename = drawing.get("filename");
            final String filename = objFilename == JSONObject.NULL ? null : objFilename.toString();

            final Object objUrl = drawing.get("url");
            this.url = objUrl == JSONObject.NULL ? null : objUrl.toString();

            this.topLeft = new Location2(drawing.getDouble("tl_lat"), drawing.getDouble("tl_lng"));

            this.topRight = new Location2(drawing.getDouble("tr_lat"), drawing.getDouble("tr_lng"));

            this.bottomLeft = new Location2(drawing.getDouble("bl_lat"), drawing.getDouble("bl_lng"));

            final Object objCreatedAt = drawing.get("created_at");
            this.createdAt = objCreatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objCreatedAt.toString());

            final Object objUpdatedAt = drawing.get("updated_at");
            this.updatedAt = objUpdatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objUpdatedAt.toString());

            final Object objDeletedAt = drawing.get("deleted_at");
            this.deletedAt = objDeletedAt == JSONObject.NULL ? null : DateParser.parse("yyyy-MM-dd HH:mm:ss", objDeletedAt.toString());
        }

        // Reached only after every field has parsed, so any constructed instance has valid set to
        // true.
        this.valid = true;
    }
}
