/*
 * Builds an immutable emoji record from one JSON object text, with timestamps parsed as
 * "yyyy-MM-dd HH:mm:ss" and an optional nested group list. The keys id, emoji, title, created_at
 * and updated_at must be present, and JSON null gives null text or a 0 time.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateParser;

public class Emoji {

    public final long id;

    public final String emoji;

    public final String title;

    public final long createdAt;

    public final long updatedAt;

    public final PageList<Group2> groups;

    public Emoji(final String input) throws ParseException, JSONException {

        final JSONObject json = new JSONObject(input);

        this.id = json.getLong("id");

        final Object objEmoji = json.get("emoji");
        this.emoji = objEmoji == JSONObject.NULL ? null : objEmoji.toString();

        final Object objTitle = json.get("title");
        this.title = objTitle == JSONObject.NULL ? null : objTitle.toString();

        final Object objCreatedAt = json.get("created_at");
        this.createdAt = objCreatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objCreatedAt.toString());

        final Object objUpdatedAt = json.get("updated_at");
        this.updatedAt = objUpdatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objUpdatedAt.toString());

        // An absent "groups" key leaves groups null; a present value, even JSON null, is handed to
        // PageList, which parses each item with the Group2 constructor.
        if (json.has("groups")) {
            final Object objGroups = json.get("groups");
            // The value is passed as text, so PageList parses it again rather than reusing this
            // JSONObject.
            this.groups = new PageList<>(objGroups == JSONObject.NULL ? null : objGroups.toString(), new PageList.ItemParser<Group2>() {
                @Override
                public Group2 parse(final String input) throws ParseException, JSONException {
                    return new Group2(input);
                }
            });
        } else {
            this.groups = null;
        }
    }
}
