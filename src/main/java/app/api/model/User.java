/*
 * Builds an immutable user profile from a single flat JSON object, turning nullable values into
 * null strings and null created or updated times into 0. Nested lists of groups, points, drawings,
 * routes and posts are each built as a PageList with the model constructor for that item type, so
 * a route or post item may use either shape that those constructors accept. A list field stays
 * null when its key is missing. The profile fields, the two timestamps and the avatar keys must
 * all be present, even if they hold null; role and every list are optional.
 */
package app.api.model;

import java.text.ParseException;

import app.util.DateParser;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public final long                   id;
    public final String                 username;
    public final String                 fullName;
    public final String                 gender;
    /**
     * Kept as raw text; no date parsing is done on it.
     */
    public final String                 birthday;
    public final String                 locale;
    public final String                 avatarUrl;
    public final long                   createdAt;
    public final long                   updatedAt;
    /**
     * Null both when "role" is missing and when it is JSON null.
     */
    public final String                 role;
    /**
     * Each of the five lists is null when its key is missing and is built through a PageList when
     * the key is present.
     */
    public final PageList<Group2>       groups;
    public final PageList<Point2>       points;
    public final PageList<MapImage>     drawings;
    public final PageList<Route>        routes;
    public final PageList<Post2>        posts;

    public User(String jsonString) throws ParseException, JSONException {
        JSONObject json     = new JSONObject(jsonString);
        // The id must be present and numeric; otherwise getLong throws JSONException.
        this.id             = json.getLong("id");
        Object value;
        if (json.has("email") && (value = json.get("email")) != JSONObject.NULL) value.toString();
        if (json.has("phone") && (value = json.get("phone")) != JSONObject.NULL) value.toString();
        if (json.has("facebook_id") && (value = json.get("facebook_id")) != JSONObject.NULL) value.toString();
        // get throws JSONException for a missing key, so "username", "full_name", "gender",
        // "birthday", "locale", "avatar" and "avatar_url" must all exist, though each may be null.
        value = json.get("username");
        this.username       = (value != JSONObject.NULL ? value.toString() : null);
        value = json.get("full_name");
        this.fullName       = (value != JSONObject.NULL ? value.toString() : null);
        value = json.get("gender");
        this.gender         = (value != JSONObject.NULL ? value.toString() : null);
        value = json.get("birthday");
        this.birthday       = (value != JSONObject.NULL ? value.toString() : null);
        value = json.get("locale");
        this.locale         = (value != JSONObject.NULL ? value.toString() : null);
        value = json.get("avatar");
        if (value != JSONObject.NULL) value.toString();
        value = json.get("avatar_url");
        this.avatarUrl      = (value != JSONObject.NULL ? value.toString() : null);
        value = json.get("created_at");
        // Uses the same date pattern as the other models; a value in another format throws
        // ParseException and stops construction.
        this.createdAt      = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0;
        value = json.get("updated_at");
        this.updatedAt      = value != JSONObject.NULL ? DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()) : 0;
        if (json.has("started_at") && (value = json.get("started_at")) != JSONObject.NULL) DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString());
        if (json.has("completed_at") && (value = json.get("completed_at")) != JSONObject.NULL) DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString());
        if (json.has("received_at") && (value = json.get("received_at")) != JSONObject.NULL) DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString());
        if (json.has("redeemed_at") && (value = json.get("redeemed_at")) != JSONObject.NULL) DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString());
        // The has check comes first, so a missing "role" key gives null instead of throwing.
        this.role           = (json.has("role") && (value=json.get("role")) != JSONObject.NULL ? value.toString() : null);
        if (json.has("devices"))
            new PageList<DeviceInfo>((value = json.get("devices")) != JSONObject.NULL ? value.toString() : null,
                    new PageList.ItemParser<DeviceInfo>() {
                        @Override
                        public DeviceInfo parse(String itemString) throws ParseException, JSONException {
                            return new DeviceInfo(itemString);
                        }
                    }
            );
        // When "groups" is present but JSON null, PageList gets a null string rather than text.
        this.groups         = (json.has("groups") ? new PageList<Group2>(
                (value = json.get("groups")) != JSONObject.NULL ? value.toString() : null,
                new PageList.ItemParser<Group2>() {
                    @Override
                    public Group2 parse(String itemString) throws ParseException, JSONException {
                        return new Group2(itemString);
                    }
                }) : null);
        // Each point item is built through the Point2 constructor.
        this.points         = json.has("points")   ? new PageList<Point2>(
                (value = json.get("points")) != JSONObject.NULL ? value.toString() : null,
                new PageList.ItemParser<Point2>() {
                    @Override
                    public Point2 parse(String itemString) throws ParseException, JSONException {
                        return new Point2(itemString);
                    }
                }) : null;
        // Each item goes through the Route constructor, so an item may be a flat route or a
        // wrapped one, and complete tells the two apart.
        this.routes         = json.has("routes")   ? new PageList<Route>(
                (value = json.get("routes")) != JSONObject.NULL ? value.toString() : null,
                new PageList.ItemParser<Route>() {
                    @Override
                    public Route parse(String itemString) throws ParseException, JSONException {
                        return new Route(itemString);
                    }
                }) : null;
        // Stored in drawings, with each item built as a MapImage.
        this.drawings       = json.has("drawings") ? new PageList<MapImage>(
                (value = json.get("drawings")) != JSONObject.NULL ? value.toString() : null,
                new PageList.ItemParser<MapImage>() {
                    @Override
                    public MapImage parse(String itemString) throws ParseException, JSONException {
                        return new MapImage(itemString);
                    }
                }) : null;
        // Each item goes through the Post2 constructor, so flat posts carry hasContent = true and
        // wrapped ones reflect their own "content" key.
        this.posts          = json.has("posts")    ? new PageList<Post2>(
                (value = json.get("posts")) != JSONObject.NULL ? value.toString() : null,
                new PageList.ItemParser<Post2>() {
                    @Override
                    public Post2 parse(String itemString) throws ParseException, JSONException {
                        return new Post2(itemString);
                    }
                }) : null;
        if (json.has("challenges"))
            new PageList<Post>((value = json.get("challenges")) != JSONObject.NULL ? value.toString() : null,
                    new PageList.ItemParser<Post>() {
                        @Override
                        public Post parse(String itemString) throws ParseException, JSONException {
                            return new Post(itemString);
                        }
                    });
        if (json.has("missions"))
            new PageList<Task>((value = json.get("missions")) != JSONObject.NULL ? value.toString() : null,
                    new PageList.ItemParser<Task>() {
                        @Override
                        public Task parse(String itemString) throws ParseException, JSONException {
                            return new Task(itemString);
                        }
                    });
        if (json.has("achievements"))
            new PageList<Achievement>(
                    (value = json.get("achievements")) != JSONObject.NULL ? value.toString() : null,
                    new PageList.ItemParser<Achievement>() {
                        @Override
                        public Achievement parse(String itemString) throws ParseException, JSONException {
                            return new Achievement(itemString);
                        }
                    });
    }
}
