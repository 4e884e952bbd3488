/*
 * Parses a chat message from either of two JSON shapes: a flat record carrying user_id and
 * group_id, or an envelope with the message under "message" beside an actor object and a "group"
 * object. The presence of the "message" key alone picks the shape. In both shapes JSON null
 * becomes Java null for text and ids and 0L for the two timestamps. Dates go through DateParser
 * with one fixed pattern.
 */
package app.api.model;

import java.text.ParseException;

import app.util.DateParser;
import org.json.JSONException;
import org.json.JSONObject;

public class Message2 {
    public final long id;
    public final long userId;
    public final long groupId;
    public final boolean isAnnouncement;
    public final String type;
    public final String content;
    public final String resourceType;
    public final Long resourceId;
    public final String url;
    public final long createdAt;
    public final long updatedAt;
    /**
     * Assigned null on every path, after either branch.
     */
    public final Long deletedAt;

    public Message2(String json) throws ParseException, JSONException {

        JSONObject message = new JSONObject(json);
        // In the flat shape the ids and is_announcement are required and read directly; getLong
        // and getBoolean throw on a missing key.
        if (!message.has("message")) {
            this.id = message.getLong("id");
            this.userId = message.getLong("user_id");
            this.groupId = message.getLong("group_id");
            this.isAnnouncement = message.getBoolean("is_announcement");
            Object type = message.get("type");
            this.type = type != JSONObject.NULL ? type.toString() : null;
            Object content = message.get("content");
            this.content = content != JSONObject.NULL ? content.toString() : null;
            Object resourceType = message.get("resource_type");
            this.resourceType = resourceType != JSONObject.NULL ? resourceType.toString() : null;
            Object resourceId = message.get("resource_id");
            // Numbers and numeric strings both parse, so 15 and "15" both give 15L; a JSON null
            // gives null.
            this.resourceId = resourceId != JSONObject.NULL ? Long.parseLong(resourceId.toString()) : null;
            Object filename = message.get("filename");
            if (filename != JSONObject.NULL) { filename.toString(); }
            Object url = message.get("url");
            this.url = url != JSONObject.NULL ? url.toString() : null;
            Object createdAt = message.get("created_at");
            this.createdAt = createdAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", createdAt.toString()) : 0L;
            Object updatedAt = message.get("updated_at");
            this.updatedAt = updatedAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", updatedAt.toString()) : 0L;
        } else {
            JSONObject object = message.getJSONObject("message");
            // The actor key is the first one present in the order creator, updater, deleter,
            // sharer. An envelope carrying both updater and sharer uses updater, and one with none
            // of the four throws JSONException.
            String obj = "creator";
            if (!message.has("creator")) {
                obj = "updater";
                if (!message.has("updater")) {
                    obj = "deleter";
                    if (!message.has("deleter")) {
                        obj = "sharer";
                        if (!message.has("sharer")) {
                            throw new JSONException("can not find creator/updater/deleter/sharer");
                        }
                    }
                }
            }
            JSONObject creator = message.getJSONObject(obj);
            JSONObject group = message.getJSONObject("group");
            this.id = object.getLong("id");
            // In the envelope shape userId and groupId come from the id fields of the nested actor
            // and group objects, not from the message object.
            this.userId = creator.getLong("id");
            this.groupId = group.getLong("id");
            this.isAnnouncement = object.getBoolean("is_announcement");
            Object type = object.get("type");
            this.type = type != JSONObject.NULL ? type.toString() : null;
            Object content = object.get("content");
            this.content = content != JSONObject.NULL ? content.toString() : null;
            Object resourceType = object.get("resource_type");
            this.resourceType = resourceType != JSONObject.NULL ? resourceType.toString() : null;
            Object resourceId = object.get("resource_id");
            this.resourceId = resourceId != JSONObject.NULL ? Long.parseLong(resourceId.toString()) : null;
            Object filename = object.get("filename");
            if (filename != JSONObject.NULL) { filename.toString(); }
            Object url = object.get("url");
            this.url = url != JSONObject.NULL ? url.toString() : null;
            Object createdAt = object.get("created_at");
            this.createdAt = createdAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", createdAt.toString()) : 0L;
            Object updatedAt = object.get("updated_at");
            this.updatedAt = updatedAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", updatedAt.toString()) : 0L;
        }
        this.deletedAt = null;
    }
}
