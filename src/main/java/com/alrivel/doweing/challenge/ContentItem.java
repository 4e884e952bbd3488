/*
 * ContentItem holds one block of a post as a fixed pair of kind and value, made only through the
 * static factories. toJson writes a block out by its kind, recursing into ARRAY blocks. parse and
 * parseAll read blocks back, resolving ids through the findById lookups of Pin, Route, Drawing and
 * Certificate. A block whose pin, route or drawing can't be found becomes ERROR, so writing it out
 * again keeps the same reference, while an unknown kind or unresolved media is dropped from the
 * list.
 */
package com.alrivel.doweing.challenge;

import com.alrivel.doweing.challenge.type.ContentType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One block of a group post: its kind and its value, which is a String (TITLE, BODY, YOUTUBE),
 * a Pin (POINT), a Route (ROUTE), a Drawing (DRAWING), a Certificate (MEDIA), an
 * ArrayList&lt;ContentItem&gt; (ARRAY) or an ErrorItem (ERROR). A post's content is a JSON array of
 * blocks (see toJson / parse).
 */
public class ContentItem {
    private final ContentType type;
    private final Object value;

    /**
     * Private so each kind is paired with its value class by a factory; toJson casts the value by
     * kind, so a mismatched pair would throw ClassCastException there.
     */
    private ContentItem(ContentType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static ContentItem ofTitle(String title) {
        return new ContentItem(ContentType.TITLE, title);
    }

    public static ContentItem ofBody(String body) {
        return new ContentItem(ContentType.BODY, body);
    }

    public static ContentItem ofYoutube(String videoId) {
        return new ContentItem(ContentType.YOUTUBE, videoId);
    }

    public static ContentItem ofPin(Pin pin) {
        return new ContentItem(ContentType.POINT, pin);
    }

    public static ContentItem of(Pin pin) {
        return ofPin(pin);
    }

    public static ContentItem ofRoute(Route route) {
        return new ContentItem(ContentType.ROUTE, route);
    }

    public static ContentItem of(Route route) {
        return ofRoute(route);
    }

    public static ContentItem ofDrawing(Drawing drawing) {
        return new ContentItem(ContentType.DRAWING, drawing);
    }

    public static ContentItem fromDrawing(Drawing drawing) {
        return ofDrawing(drawing);
    }

    public static ContentItem ofMedia(Certificate media) {
        return new ContentItem(ContentType.MEDIA, media);
    }

    public static ContentItem ofArray(ArrayList<ContentItem> items) {
        return new ContentItem(ContentType.ARRAY, items);
    }

    /**
     * Used by parse for a reference this device can't resolve; the ErrorItem keeps the original
     * kind and id.
     */
    static ContentItem ofError(ErrorItem error) {
        return new ContentItem(ContentType.ERROR, error);
    }

    public ContentType getType() {
        return type;
    }

    public ContentType type() {
        return getType();
    }

    /** The block's value, of the class its type names (see the class comment). */
    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        // The cast is unchecked: T is whatever the caller asks for, so a wrong guess fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) value;
    }

    public <T> T getContent() {
        return getValue();
    }

    public <T> T getData() {
        return getValue();
    }

    public <T> T getItem() {
        return getValue();
    }

    /**
     * The block as JSON: {"type":"title|body|youtube","text":..}, {"type":"point|route|drawing",
     * "id":..}, {"type":"media","id":..,"url":..,"path":..} or {"type":"array","items":[..]}. An
     * ERROR block keeps the reference it stands for.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        switch (type) {
            case TITLE:
            case BODY:
            case YOUTUBE:
                json.put("type", name(type));
                json.put("text", (String) value);
                break;
            case POINT:
                json.put("type", name(type));
                json.put("id", ((Pin) value).getId());
                break;
            case ROUTE:
                json.put("type", name(type));
                json.put("id", ((Route) value).getId());
                break;
            case DRAWING:
                json.put("type", name(type));
                json.put("id", ((Drawing) value).getId());
                break;
            case MEDIA: {
                Certificate media = (Certificate) value;
                json.put("type", name(type));
                // An id of -1 is left out, so parse falls back to the url, then the path, to find
                // the media.
                if (media.getId() != -1) json.put("id", media.getId());
                if (media.getRemoteUrl() != null) json.put("url", media.getRemoteUrl());
                if (media.getPath() != null) json.put("path", media.getPath());
                break;
            }
            case ARRAY: {
                JSONArray items = new JSONArray();
                // Nested arrays are written depth-first, each child through its own toJson.
                for (ContentItem each : this.<ArrayList<ContentItem>>getValue()) items.put(each.toJson());
                json.put("type", name(type));
                json.put("items", items);
                break;
            }
            case ERROR: {
                ErrorItem error = (ErrorItem) value;
                // Writes the original kind rather than "error": an unresolved pin with id 42 gives
                // {"type":"point","id":42}, so it round-trips.
                json.put("type", name(error.getType()));
                json.put("id", error.getId());
                break;
            }
        }
        return json;
    }

    /**
     * Lower-cased with the ENGLISH locale so the text doesn't depend on the device's locale; TITLE
     * becomes "title".
     */
    private static String name(ContentType type) {
        return type.name().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Reads one block. A pin, route or drawing this device does not have becomes an ERROR block;
     * an unknown kind gives null.
     */
    static ContentItem parse(JSONObject json) throws JSONException {
        ContentType type;
        try {
            // A missing "type" throws JSONException to the caller; an unknown name makes valueOf
            // throw IllegalArgumentException, which gives null. "Point" upper-cases to POINT.
            type = ContentType.valueOf(json.getString("type").toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return null;
        }
        switch (type) {
            case TITLE:
            case BODY:
            case YOUTUBE:
                // A missing "text" gives an empty string rather than failing.
                return new ContentItem(type, json.optString("text", ""));
            case POINT: {
                // getLong throws JSONException when "id" is missing, which ends the whole
                // parseAll.
                Pin pin = Pin.findById(json.getLong("id"));
                return pin != null ? ofPin(pin) : ofError(new ErrorItem(type, json.getLong("id")));
            }
            case ROUTE: {
                Route route = Route.findById(json.getLong("id"));
                return route != null ? ofRoute(route) : ofError(new ErrorItem(type, json.getLong("id")));
            }
            case DRAWING: {
                Drawing drawing = Drawing.findById(json.getLong("id"));
                return drawing != null ? ofDrawing(drawing) : ofError(new ErrorItem(type, json.getLong("id")));
            }
            case MEDIA: {
                // Lookup order is id, then url, then path; when all fail the block is null and
                // parseAll drops it instead of keeping an ERROR block.
                Certificate media = json.has("id") ? Certificate.findById(json.getLong("id")) : null;
                if (media == null && json.has("url")) media = Certificate.fromUrl(json.getString("url"));
                if (media == null && json.has("path")) media = Certificate.fromFile(new File(json.getString("path")));
                return media != null ? ofMedia(media) : null;
            }
            // The nested list is read by parseAll, so its unknown or unresolved entries are
            // dropped as well.
            case ARRAY:
                return ofArray(parseAll(json.getJSONArray("items")));
            // Reached by ERROR: a block stored with type "error" is not read back and gives null.
            default:
                return null;
        }
    }

    /**
     * Keeps the array's order and skips null blocks; an empty array gives an empty list, and a
     * non-object element throws JSONException.
     */
    static ArrayList<ContentItem> parseAll(JSONArray array) throws JSONException {
        ArrayList<ContentItem> res = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ContentItem item = parse(array.getJSONObject(i));
            if (item != null) res.add(item);
        }
        return res;
    }
}
