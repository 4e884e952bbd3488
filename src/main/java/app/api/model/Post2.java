/*
 * Builds an immutable post record from a JSON string that comes in one of two shapes: a flat post
 * object, or a wrapper holding the post under "post" beside a user object and a "group" object.
 * Text fields become null when their JSON value is null, created and updated times become 0, and
 * the deletion time stays null. Only the flat shape can carry a page of comments, and only the
 * wrapper shape can leave the content out, which hasContent records.
 */
package app.api.model;

import java.text.ParseException;

import app.util.DateParser;
import org.json.JSONException;
import org.json.JSONObject;

public class Post2 {
    public final long     id;
    public final long     userId;
    public final long     groupId;
    public final String   title;
    public final String   content;
    public final String   cover;
    public final String   urlPrefix;
    public final long     createdAt;
    public final long     updatedAt;
    /**
     * Boxed so that a JSON null deletion time stays null here, while a null created_at or
     * updated_at becomes 0.
     */
    public final Long     deletedAt;
    /**
     * True for every flat post; in the wrapper shape, true only when the post object has a
     * "content" key, even if its value is null.
     */
    public final boolean  hasContent;
    /**
     * Set only in the flat shape and only when a "comments" key exists, otherwise null; each item
     * is built through the Comment constructor.
     */
    public final PageList<Comment> comments;

    public Post2(String jsonString) throws ParseException, JSONException {
        JSONObject json = new JSONObject(jsonString);

        // Either a plain post object or a wrapper holding the post with its user and group
        if (!json.has("post")) {
            // json.get and getLong throw JSONException for a missing key, so in this shape every
            // key read below except "comments" must be present, though most may hold null.
            this.id         = json.getLong("id");
            this.userId     = json.getLong("user_id");
            this.groupId    = json.getLong("group_id");
            Object value;
            value = json.get("title");
            this.title      = (value != JSONObject.NULL ? value.toString() : null);
            value = json.get("content");
            this.content    = (value != JSONObject.NULL ? value.toString() : null);
            value = json.get("cover");
            this.cover      = (value != JSONObject.NULL ? value.toString() : null);
            value = json.get("url_prefix");
            this.urlPrefix  = (value != JSONObject.NULL ? value.toString() : null);
            value = json.get("created_at");
            // A timestamp that does not match the pattern throws ParseException, which aborts the
            // whole constructor.
            this.createdAt  = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0;
            value = json.get("updated_at");
            this.updatedAt  = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0;
            value = json.get("deleted_at");
            this.deletedAt  = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : null;
            // A present "comments" key whose value is JSON null still builds a PageList, but hands
            // it a null string instead of text.
            this.comments = (json.has("comments") ? new PageList<Comment>(
                    (value = json.get("comments")) != JSONObject.NULL ? value.toString() : null,
                    new PageList.ItemParser<Comment>() {
                        @Override
                        public Comment parse(String itemString) throws ParseException, JSONException {
                            return new Comment(itemString);
                        }
                    }) : null);
            this.hasContent = true;
        } else {
            JSONObject post         = json.getJSONObject("post");
            // The first key found in the order creator, updater, deleter, sharer supplies the user
            // id; with both "updater" and "sharer" present, the updater's id is used.
            String userKey = "creator";
            if (!json.has("creator")) {
                userKey = "updater";
                if (!json.has("updater")) {
                    userKey = "deleter";
                    if (!json.has("deleter")) {
                        userKey = "sharer";
                        if (!json.has("sharer")) {
                            throw new JSONException("can not find creator/updater/deleter/sharer");
                        }
                    }
                }
            }
            JSONObject user         = json.getJSONObject(userKey);
            // The group must always be present in the wrapper; a missing "group" key throws
            // JSONException.
            JSONObject group        = json.getJSONObject("group");
            this.id                 = post.getLong("id");
            this.userId             = user.getLong("id");
            this.groupId            = group.getLong("id");
            Object value;
            value = post.get("title");
            this.title              = (value != JSONObject.NULL ? value.toString() : null);
            // The only optional field in the wrapper; when "content" is absent, content is null
            // and hasContent below is false.
            this.content            = (post.has("content") && (value = post.get("content")) != JSONObject.NULL ? value.toString() : null);
            value = post.get("cover");
            this.cover              = (value != JSONObject.NULL ? value.toString() : null);
            value = post.get("url_prefix");
            this.urlPrefix          = (value != JSONObject.NULL ? value.toString() : null);
            value = post.get("created_at");
            this.createdAt          = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0;
            value = post.get("updated_at");
            this.updatedAt          = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0;
            value = post.get("deleted_at");
            this.deletedAt          = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : null;
            this.comments           = null;
            this.hasContent         = post.has("content");
        }
    }
}
