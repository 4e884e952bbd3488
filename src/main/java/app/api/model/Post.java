/*
 * Builds an immutable post record from JSON in one of two shapes, chosen by a top-level
 * "challenge" key. The flat shape requires "content", may carry nested missions, achievements and
 * comments lists parsed through PageList, and sets hasContent to false. The wrapped shape reads
 * the record under "challenge" and takes userId and groupId from sibling user and "group" objects.
 * It treats content as optional and never has nested lists. Timestamps use DateParser with
 * "yyyy-MM-dd HH:mm:ss".
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateParser;

public class Post {

    public final long id;

    public final long userId;

    public final long groupId;

    public final String title;

    public final String content;

    public final String cover;

    /**
     * The cover's path under urlPrefix: the "cover" value.
     */
    public final String coverPath;

    public final String urlPrefix;

    /**
     * Null when expired_at is JSON null, but the key itself must be present in both shapes.
     */
    public final Long expiredAt;

    /**
     * From the optional "time_limit"; 0 when absent or null.
     */
    public final long timeLimit;

    public final long createdAt;

    public final long updatedAt;

    public final Long deletedAt;

    /**
     * Null when the flat record has no "missions" key, and always null in the wrapped shape; the
     * same holds for achievements and comments.
     */
    public final PageList<Task> missions;

    public final PageList<Achievement> achievements;

    public final PageList<Comment> comments;

    /**
     * True only in the wrapped shape when "content" is present, even with a JSON null value.
     */
    public final boolean hasContent;

    /**
     * Throws JSONException for a missing required key or a wrapper without a user or group object,
     * and ParseException for a malformed timestamp.
     */
    public Post(final String input) throws ParseException, JSONException {

        final JSONObject json = new JSONObject(input);

        // The branch is chosen only by the presence of "challenge"; the flat branch reads every
        // field from the top level.
        if (!json.has("challenge")) {
            this.id = json.getLong("id");

            this.userId = json.getLong("user_id");

            this.groupId = json.getLong("group_id");

            final Object objTitle = json.get("title");
            this.title = objTitle == JSONObject.NULL ? null : objTitle.toString();

            final Object objContent = json.get("content");
            this.content = objContent == JSONObject.NULL ? null : objContent.toString();

            final Object objCover = json.get("cover");
            this.cover = objCover == JSONObject.NULL ? null : objCover.toString();
            // coverPath is the same string as cover in both branches.
            this.coverPath = this.cover;

            // cover_url is read but not kept
            final Object objCoverUrl = json.get("cover_url");
            if (objCoverUrl == JSONObject.NULL) {
            } else {
                objCoverUrl.toString();
            }

            final Object objUrlPrefix = json.get("url_prefix");
            this.urlPrefix = objUrlPrefix == JSONObject.NULL ? null : objUrlPrefix.toString();

            // time_limit is optional: absent or JSON null gives 0, while "time_limit": 30 gives
            // 30.
            this.timeLimit = json.has("time_limit") && json.get("time_limit") != JSONObject.NULL ? json.getLong("time_limit") : 0;

            final Object objExpiredAt = json.get("expired_at");
            this.expiredAt = objExpiredAt == JSONObject.NULL ? null : DateParser.parse("yyyy-MM-dd HH:mm:ss", objExpiredAt.toString());

            // A JSON null created_at or updated_at gives 0, while a null deleted_at gives null.
            final Object objCreatedAt = json.get("created_at");
            this.createdAt = objCreatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objCreatedAt.toString());

            final Object objUpdatedAt = json.get("updated_at");
            this.updatedAt = objUpdatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objUpdatedAt.toString());

            final Object objDeletedAt = json.get("deleted_at");
            this.deletedAt = objDeletedAt == JSONObject.NULL ? null : DateParser.parse("yyyy-MM-dd HH:mm:ss", objDeletedAt.toString());

            // An absent "missions" key leaves the list null; a present value, even JSON null, goes
            // to PageList as text, and each item becomes a Task.
            if (json.has("missions")) {
                final Object objMissions = json.get("missions");
                this.missions = new PageList<>(objMissions == JSONObject.NULL ? null : objMissions.toString(), new PageList.ItemParser<Task>() {
                    @Override
                    public Task parse(final String input) throws ParseException, JSONException {
                        return new Task(input);
                    }
                });
            } else {
                this.missions = null;
            }

            if (json.has("achievements")) {
                final Object objAchievements = json.get("achievements");
                // Each achievement item is built by the Achievement constructor from its own JSON
                // text.
                this.achievements = new PageList<>(objAchievements == JSONObject.NULL ? null : objAchievements.toString(), new PageList.ItemParser<Achievement>() {
                    @Override
                    public Achievement parse(final String input) throws ParseException, JSONException {
                        return new Achievement(input);
                    }
                });
            } else {
                this.achievements = null;
            }

            if (json.has("comments")) {
                final Object objComments = json.get("comments");
                // Comment items are parsed by the Comment constructor, which accepts both its flat
                // and its wrapped shape.
                this.comments = new PageList<>(objComments == JSONObject.NULL ? null : objComments.toString(), new PageList.ItemParser<Comment>() {
                    @Override
                    public Comment parse(final String input) throws ParseException, JSONException {
                        return new Comment(input);
                    }
                });
            } else {
                this.comments = null;
            }

            // Set to false here even when content holds text, so hasContent cannot show content in
            // this shape.
            hasContent = false;

        } else {
            final JSONObject challenge = json.getJSONObject("challenge");

            // The user is the first of creator, updater, deleter and sharer present; with none of
            // them, the constructor throws.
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
                throw new JSONException("can not find creator/updater/deleter/sharer");
            }

            // groupId comes from the sibling "group" object, which must exist.
            final JSONObject group = json.getJSONObject("group");

            this.id = challenge.getLong("id");

            this.userId = user.getLong("id");

            this.groupId = group.getLong("id");

            final Object objTitle = challenge.get("title");
            this.title = objTitle == JSONObject.NULL ? null : objTitle.toString();

            // content is optional here: absent or JSON null both give null, whereas the flat
            // branch throws on a missing key.
            String content = null;
            if (challenge.has("content")) {
                final Object objContent = challenge.get("content");
                if (objContent != JSONObject.NULL) {
                    content = objContent.toString();
                }
            }
            this.content = content;

            final Object objCover = challenge.get("cover");
            this.cover = objCover == JSONObject.NULL ? null : objCover.toString();
            this.coverPath = this.cover;

            // cover_url is read but not kept
            final Object objCoverUrl = challenge.get("cover_url");
            if (objCoverUrl == JSONObject.NULL) {
            } else {
                objCoverUrl.toString();
            }

            final Object objUrlPrefix = challenge.get("url_prefix");
            this.urlPrefix = objUrlPrefix == JSONObject.NULL ? null : objUrlPrefix.toString();

            this.timeLimit = challenge.has("time_limit") && challenge.get("time_limit") != JSONObject.NULL ? challenge.getLong("time_limit") : 0;

            final Object objExpiredAt = challenge.get("expired_at");
            this.expiredAt = objExpiredAt == JSONObject.NULL ? null : DateParser.parse("yyyy-MM-dd HH:mm:ss", objExpiredAt.toString());

            final Object objCreatedAt = challenge.get("created_at");
            this.createdAt = objCreatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objCreatedAt.toString());

            final Object objUpdatedAt = challenge.get("updated_at");
            this.updatedAt = objUpdatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objUpdatedAt.toString());

            final Object objDeletedAt = challenge.get("deleted_at");
            this.deletedAt = objDeletedAt == JSONObject.NULL ? null : DateParser.parse("yyyy-MM-dd HH:mm:ss", objDeletedAt.toString());

            // The wrapped shape carries no nested lists, so all three stay null.
            this.missions = null;

            this.achievements = null;

            this.comments = null;

            // has is also true for "content": null, so hasContent can be true while content is
            // null.
            this.hasContent = challenge.has("content");
        }
    }
}
