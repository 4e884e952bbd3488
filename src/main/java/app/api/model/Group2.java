/*
 * Builds an immutable group record from one JSON object text, turning JSON null into Java null (or
 * 0L for the two timestamps) and date strings into numeric timestamps through DateParser. Most
 * scalar keys must be present, because JSONObject.get throws JSONException on a missing key, while
 * role, muted, status and every nested list are read only when present. Each nested list value is
 * serialized back to text and handed to PageList with an anonymous ItemParser, so the item type's
 * own string constructor parses every element. Any failure aborts the constructor, so no partly
 * built instance is returned.
 */
package app.api.model;

import java.text.ParseException;

import app.util.DateParser;
import org.json.JSONException;
import org.json.JSONObject;

public class Group2 {
    /**
     * Read with getLong, so the key must be present and numeric; there is no null fallback.
     */
    public final long id;
    public final Long categoryId;
    public final String type;
    public final String name;
    public final String shortName;
    public final String description;
    public final String avatarUrl;
    public final long createdAt;
    public final long updatedAt;
    public final String role;
    public final boolean muted;
    public final String status;
    public final PageList<User> users;
    public final PageList<Message2> messages;
    public final PageList<Point2> points;
    public final PageList<Route> routes;
    public final PageList<MapImage> drawings;
    public final PageList<Post2> posts;
    public final PageList<Post> challenges;
    public final PageList<Picture> pictures;

    public Group2(String json) throws ParseException, JSONException {

        JSONObject group = new JSONObject(json);
        this.id = group.getLong("id");
        // The category, type, name, shortName and avatarUrl locals are reused further down as
        // scratch holders for other keys, so their later values no longer match their names.
        Object category = group.get("category_id");
        // A number and a numeric string both go through toString and Long.parseLong: 42 becomes
        // "42" and then 42L. A non-numeric value throws NumberFormatException.
        this.categoryId = category != JSONObject.NULL ? Long.parseLong(category.toString()) : null;
        Object type = group.get("type");
        this.type = type != JSONObject.NULL ? type.toString() : null;
        Object name = group.get("name");
        this.name = name != JSONObject.NULL ? name.toString() : null;
        Object shortName = group.get("short_name");
        this.shortName = shortName != JSONObject.NULL ? shortName.toString() : null;
        Object description = group.get("description");
        this.description = description != JSONObject.NULL ? description.toString() : null;
        Object avatar = group.get("avatar");
        if (avatar != JSONObject.NULL) { avatar.toString(); }
        Object avatarUrl = group.get("avatar_url");
        this.avatarUrl = avatarUrl != JSONObject.NULL ? avatarUrl.toString() : null;
        Object createdAt = group.get("created_at");
        // A JSON null leaves 0L rather than null because the field is a primitive long; updatedAt
        // below follows the same rule.
        this.createdAt = createdAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", createdAt.toString()) : 0L;
        Object updatedAt = group.get("updated_at");
        this.updatedAt = updatedAt != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", updatedAt.toString()) : 0L;
        // The has check makes role optional: an absent key and a JSON null both give null. This
        // differs from the keys above, whose absence throws.
        this.role = (group.has("role") && (name = group.get("role")) != JSONObject.NULL) ? name.toString() : null;
        // An absent muted key means false; a present value must be boolean-compatible, or
        // getBoolean throws.
        this.muted = group.has("muted") && group.getBoolean("muted");
        this.status = (group.has("status") && (shortName = group.get("status")) != JSONObject.NULL) ? shortName.toString() : null;
        // An absent users key leaves the field null. Otherwise the nested value is serialized to
        // text and PageList parses it, calling User's string constructor once per element; any
        // item failure propagates out of this constructor.
        this.users = !group.has("users") ? null : new PageList<>((category = group.get("users")) != JSONObject.NULL ? category.toString() : null, new PageList.ItemParser<User>() {
            @Override public User parse(String json) throws ParseException, JSONException {
                return new User(json);
            }
        });
        this.messages = !group.has("messages") ? null : new PageList<>((type = group.get("messages")) != JSONObject.NULL ? type.toString() : null, new PageList.ItemParser<Message2>() {
            @Override
            public Message2 parse(String json) throws ParseException, JSONException {
                return new Message2(json);
            }
        });
        this.points = !group.has("points") ? null : new PageList<>((name = group.get("points")) != JSONObject.NULL ? name.toString() : null, new PageList.ItemParser<Point2>() {
            @Override
            public Point2 parse(String json) throws ParseException, JSONException {
                return new Point2(json);
            }
        });
        this.routes = !group.has("routes") ? null : new PageList<>((shortName = group.get("routes")) != JSONObject.NULL ? shortName.toString() : null, new PageList.ItemParser<Route>() {
            @Override
            public Route parse(String json) throws ParseException, JSONException {
                return new Route(json);
            }
        });
        this.drawings = !group.has("drawings") ? null : new PageList<>((category = group.get("drawings")) != JSONObject.NULL ? category.toString() : null, new PageList.ItemParser<MapImage>() {
            @Override
            public MapImage parse(String json) throws ParseException, JSONException {
                return new MapImage(json);
            }
        });
        // The avatarUrl local only holds the nested posts value here; the avatarUrl field was
        // already assigned and does not change.
        this.posts = !group.has("posts") ? null : new PageList<>((avatarUrl = group.get("posts")) != JSONObject.NULL ? avatarUrl.toString() : null, new PageList.ItemParser<Post2>() {
            @Override
            public Post2 parse(String json) throws ParseException, JSONException {
                return new Post2(json);
            }
        });
        this.challenges = !group.has("challenges") ? null : new PageList<>((type = group.get("challenges")) != JSONObject.NULL ? type.toString() : null, new PageList.ItemParser<Post>() {
            @Override
            public Post parse(String json) throws ParseException, JSONException {
                return new Post(json);
            }
        });
        this.pictures = !group.has("pictures") ? null : new PageList<>((name = group.get("pictures")) != JSONObject.NULL ? name.toString() : null, new PageList.ItemParser<Picture>() {
            @Override
            public Picture parse(String json) throws ParseException, JSONException {
                return new Picture(json);
            }
        });
    }
}
