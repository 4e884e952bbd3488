/*
 * Parses a task record from one flat JSON object, including its coordinates, which are read from
 * the top-level lat and lng keys. Most keys are required but may hold null: text fields then
 * become null, created and updated times 0L and the deleted time null. The started and completed
 * times are fully optional and yield null when the key is absent or null.
 */
package app.api.model;

import java.text.ParseException;

import app.util.DateParser;
import org.json.JSONException;
import org.json.JSONObject;

public class Task {
    public final long id;
    public final long challengeId;
    public final String title;
    public final String content;
    public final String icon;
    public final String urlPrefix;
    public final Location2 location;
    public final String params;
    public final long createdAt;
    public final long updatedAt;
    public final Long deletedAt;
    public final Long startedAt;
    public final Long completedAt;

    public Task(String json) throws ParseException, JSONException {

        JSONObject task = new JSONObject(json);
        // id and challenge_id are required numbers with no null fallback.
        this.id = task.getLong("id");
        this.challengeId = task.getLong("challenge_id");
        Object title = task.get("title");
        this.title = title != JSONObject.NULL ? title.toString() : null;
        Object content = task.get("content");
        this.content = content != JSONObject.NULL ? content.toString() : null;
        Object icon = task.get("icon");
        this.icon = icon != JSONObject.NULL ? icon.toString() : null;
        Object iconUrl = task.get("icon_url");
        if (iconUrl != JSONObject.NULL) { iconUrl.toString(); }
        Object urlPrefix = task.get("url_prefix");
        this.urlPrefix = urlPrefix != JSONObject.NULL ? urlPrefix.toString() : null;
        // Location2 reparses the same JSON text, so lat and lng must sit at the top level beside
        // the task's other fields.
        this.location = new Location2(json);
        Object params = task.get("params");
        this.params = params != JSONObject.NULL ? params.toString() : null;
        Object createdAt = task.get("created_at");
        this.createdAt = createdAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", createdAt.toString()) : 0L;
        Object updatedAt = task.get("updated_at");
        this.updatedAt = updatedAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", updatedAt.toString()) : 0L;
        Object deletedAt = task.get("deleted_at");
        this.deletedAt = deletedAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", deletedAt.toString()) : null;
        // The content local only holds the started_at value here; the content field is already
        // set.
        this.startedAt = (task.has("started_at") && (content = task.get("started_at")) != JSONObject.NULL) ? DateParser.parse("yyyy-MM-dd HH:mm:ss", content.toString()) : null;
        // An absent key and a JSON null both give null; otherwise the string is parsed with the
        // same date pattern.
        this.completedAt = !task.has("completed_at") ? null : (task.get("completed_at") != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", task.get("completed_at").toString()) : null);
    }
}
