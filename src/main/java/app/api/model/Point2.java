/*
 * Parses a map point from one of two JSON shapes, chosen by the presence of a "point" key. The
 * flat shape is a full record: it also reads coordinates from the top level and optional nested
 * pages of pictures, audios, videos and comments, and it always marks the point as detailed. The
 * envelope shape wraps a point with an actor object and a "group" object and takes the user and
 * group ids from those. It never fills the nested lists and marks the point detailed only when
 * both the description and params keys are present. Text and id fields map JSON null to Java null,
 * and created and updated times map it to 0L.
 */
package app.api.model;

import java.text.ParseException;

import app.util.DateParser;
import org.json.JSONException;
import org.json.JSONObject;

public class Point2 {
    public final long id;
    public final long userId;
    public final long groupId;
    public final Long parentId;
    public final String type;
    public final String title;
    public final String description;
    public final String emoji;
    /**
     * In both shapes "lat" and "lng" are read from the same object that holds the point's own
     * fields.
     */
    public final Location2 location;
    public final String params;
    public final long createdAt;
    public final long updatedAt;
    public final Long deletedAt;
    /**
     * These four lists are null when their key is absent, and always null in the envelope shape.
     */
    public final PageList<Picture> pictures;
    public final PageList<Audio> audios;
    public final PageList<Video> videos;
    public final PageList<Comment> comments;
    /**
     * True for every flat record. In an envelope it is true only when the point object has both
     * description and params keys, even if their values are null.
     */
    public final boolean hasDetails;

    public Point2(String json) throws ParseException, JSONException {

        JSONObject object = new JSONObject(json);
        // Assigned only in the envelope branch.
        JSONObject creator, group;
        if (!object.has("point")) {
            this.id = object.getLong("id");
            this.userId = object.getLong("user_id");
            this.groupId = object.getLong("group_id");
            Object parentId = object.get("parent_id");
            this.parentId = parentId != JSONObject.NULL ? Long.parseLong(parentId.toString()) : null;
            Object type = object.get("type");
            this.type = type != JSONObject.NULL ? type.toString() : null;
            Object title = object.get("title");
            this.title = title != JSONObject.NULL ? title.toString() : null;
            Object description = object.get("description");
            // In the flat shape description and params are required keys, although their values
            // may be null.
            this.description = description != JSONObject.NULL ? description.toString() : null;
            Object emoji = object.get("emoji");
            this.emoji = emoji != JSONObject.NULL ? emoji.toString() : null;
            // The coordinates come from the top level of the same JSON text, so a flat record must
            // carry lat and lng beside its other fields.
            this.location = new Location2(json);
            Object params = object.get("params");
            this.params = params != JSONObject.NULL ? params.toString() : null;
            Object createdAt = object.get("created_at");
            this.createdAt = createdAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", createdAt.toString()) : 0L;
            Object updatedAt = object.get("updated_at");
            this.updatedAt = updatedAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", updatedAt.toString()) : 0L;
            Object deletedAt = object.get("deleted_at");
            this.deletedAt = deletedAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", deletedAt.toString()) : null;
            // The title, parentId and type locals are reused as scratch holders for the nested
            // list values; their fields are already set and do not change. An absent list key
            // leaves its field null.
            this.pictures = !object.has("pictures") ? null : new PageList<>((title = object.get("pictures")) != JSONObject.NULL ? title.toString() : null, new PageList.ItemParser<Picture>() {
                @Override
                public Picture parse(String json) throws ParseException, JSONException {
                    return new Picture(json);
                }
            });
            this.audios = !object.has("audios") ? null : new PageList<>((parentId = object.get("audios")) != JSONObject.NULL ? parentId.toString() : null, new PageList.ItemParser<Audio>() {
                @Override
                public Audio parse(String json) throws ParseException, JSONException {
                    return new Audio(json);
                }
            });
            this.videos = !object.has("videos") ? null : new PageList<>((parentId = object.get("videos")) != JSONObject.NULL ? parentId.toString() : null, new PageList.ItemParser<Video>() {
                @Override
                public Video parse(String json) throws ParseException, JSONException {
                    return new Video(json);
                }
            });
            this.comments = !object.has("comments") ? null : new PageList<>((type = object.get("comments")) != JSONObject.NULL ? type.toString() : null, new PageList.ItemParser<Comment>() {
                @Override
                public Comment parse(String json) throws ParseException, JSONException {
                    return new Comment(json);
                }
            });
            this.hasDetails = true;
        } else {
            JSONObject point = object.getJSONObject("point");
            // The actor key is the first one present in the order creator, updater, deleter,
            // sharer. If none of them is present, JSONException is thrown.
            String category = "creator";
            if (!object.has("creator")) {
                category = "updater";
                if (!object.has("updater")) {
                    category = "deleter";
                    if (!object.has("deleter")) {
                        category = "sharer";
                        if (!object.has("sharer")) {
                            throw new JSONException("can not find creator/updater/deleter/sharer");
                        }
                    }
                }
            }
            creator = object.getJSONObject(category);
            group = object.getJSONObject("group");
            this.id = point.getLong("id");
            this.userId = creator.getLong("id");
            this.groupId = group.getLong("id");
            Object parentId = point.get("parent_id");
            this.parentId = parentId != JSONObject.NULL ? Long.parseLong(parentId.toString()) : null;
            Object type = point.get("type");
            this.type = type != JSONObject.NULL ? type.toString() : null;
            Object title = point.get("title");
            this.title = title != JSONObject.NULL ? title.toString() : null;
            Object description;
            // Unlike the flat shape, a missing description key is allowed here and yields null;
            // params below follows the same rule.
            this.description = (point.has("description") && (description = point.get("description")) != JSONObject.NULL) ? description.toString() : null;
            Object emoji = point.get("emoji");
            this.emoji = emoji != JSONObject.NULL ? emoji.toString() : null;
            // Reads lat and lng from the nested point object rather than from the envelope.
            this.location = new Location2(point);
            Object params;
            this.params = (point.has("params") && (params = point.get("params")) != JSONObject.NULL) ? params.toString() : null;
            Object createdAt = point.get("created_at");
            this.createdAt = createdAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", createdAt.toString()) : 0L;
            Object updatedAt = point.get("updated_at");
            this.updatedAt = updatedAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", updatedAt.toString()) : 0L;
            Object deletedAt = point.get("deleted_at");
            this.deletedAt = deletedAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", deletedAt.toString()) : null;
            this.pictures = null;
            this.audios = null;
            this.videos = null;
            this.comments = null;
            // Example: a point object with a description key but no params key gives params null
            // and hasDetails false.
            this.hasDetails = point.has("description") && point.has("params");
        }
    }
}
