/*
 * Builds an immutable comment record from JSON in a flat shape or a wrapped shape. The wrapped
 * shape holds the record under "comment" and takes userId from a sibling user object instead of a
 * user_id key. Timestamps go through DateParser with "yyyy-MM-dd HH:mm:ss". JSON null becomes null
 * for text and deletedAt, and 0 for createdAt and updatedAt.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateParser;

public class Comment {

    public final long id;

    public final long userId;

    public final String commentableType;

    public final long commentableId;

    public final String content;

    public final long createdAt;

    public final long updatedAt;

    public final Long deletedAt;

    /**
     * Throws JSONException for a missing required key or a wrapper with no user object, and
     * ParseException for a malformed timestamp.
     */
    public Comment(final String input) throws ParseException, JSONException {

        final JSONObject json = new JSONObject(input);

        // A top-level "comment" key selects the wrapped branch; without it, every field is read
        // from the top level.
        if (!json.has("comment")) {
            this.id = json.getLong("id");

            this.userId = json.getLong("user_id");

            final Object objCommentableType = json.get("commentable_type");
            this.commentableType = objCommentableType == JSONObject.NULL ? null : objCommentableType.toString();

            // commentable_id is required and must be numeric, while commentable_type may be JSON
            // null.
            this.commentableId = json.getLong("commentable_id");

            final Object objContent = json.get("content");
            this.content = objContent == JSONObject.NULL ? null : objContent.toString();

            final Object objCreatedAt = json.get("created_at");
            this.createdAt = objCreatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objCreatedAt.toString());

            final Object objUpdatedAt = json.get("updated_at");
            this.updatedAt = objUpdatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objUpdatedAt.toString());

            final Object objDeletedAt = json.get("deleted_at");
            this.deletedAt = objDeletedAt == JSONObject.NULL ? null : DateParser.parse("yyyy-MM-dd HH:mm:ss", objDeletedAt.toString());
        } else {
            final JSONObject comment = json.getJSONObject("comment");

            // The user is the first of creator, updater, deleter and sharer present, in that
            // order; a body with both updater and sharer takes userId from updater.
            final JSONObject user;
            if (json.has("creator")) {
                user = json.getJSONObject("creator");
            } else if (json.has("updater")) {
                user = json.getJSONObject("updater");
            } else if (json.has("deleter")) {
                user = json.getJSONObject("deleter");
            } else if (json.has("sharer")) {
                user = json.getJSONObject("sharer");
            } else {
                // With none of the four keys, the constructor fails rather than pick a user.
                throw new JSONException("can not find creator/updater/deleter/sharer");
            }

            this.id = comment.getLong("id");

            this.userId = user.getLong("id");

            final Object objCommentableType = comment.get("commentable_type");
            this.commentableType = objCommentableType == JSONObject.NULL ? null : objCommentableType.toString();

            this.commentableId = comment.getLong("commentable_id");

            final Object objContent = comment.get("content");
            this.content = objContent == JSONObject.NULL ? null : objContent.toString();

            final Object objCreatedAt = comment.get("created_at");
            this.createdAt = objCreatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objCreatedAt.toString());

            final Object objUpdatedAt = comment.get("updated_at");
            this.updatedAt = objUpdatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objUpdatedAt.toString());

            final Object objDeletedAt = comment.get("deleted_at");
            this.deletedAt = objDeletedAt == JSONObject.NULL ? null : DateParser.parse("yyyy-MM-dd HH:mm:ss", objDeletedAt.toString());
        }
    }
}
