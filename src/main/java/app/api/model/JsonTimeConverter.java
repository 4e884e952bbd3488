/*
 * Parses a JSON object and rewrites it in place: string values under keys ending in "_at" become
 * numeric timestamps under matching "_time" keys, at every depth of nested objects and arrays. The
 * converted tree is kept in the public json field.
 */
package app.api.model;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.DateParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonTimeConverter {
    public final JSONObject json;
    public JsonTimeConverter(String json) throws ParseException, JSONException {
        this.json = new JSONObject(json);
        // Conversion runs eagerly in the constructor. A ParseException from a bad date can leave
        // earlier parts of the tree already converted, but then the instance is never returned.
        convertObject(this.json);
    }

    /**
     * Array elements are never renamed or converted themselves; only the objects found inside
     * them, at any depth, are processed.
     */
    private void convertArray(JSONArray array) throws ParseException, JSONException {
        for (int i = 0; i < array.length(); i++) {
            Object object = array.get(i);
            if (object instanceof JSONObject) {
                convertObject((JSONObject) object);
            } else if (object instanceof JSONArray) {
                convertArray((JSONArray) object);
            }
        }
    }

    // Replaces every "*_at" date string with a "*_time" timestamp, recursively.
    private void convertObject(JSONObject object) throws ParseException, JSONException {
        Map<String, Long> times = new HashMap<>();
        final Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value = object.get(key);
            if (value instanceof JSONObject) {
                convertObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                convertArray((JSONArray) value);
            } else if (key.endsWith("_at") && (value instanceof String)) {
                it.remove();
                // The suffix is cut by length: "created_at" minus its last three characters gives
                // "created", which is stored as "created_time".
                times.put(key.substring(0, key.length() - 3) + "_time", DateParser.parse("yyyy-MM-dd HH:mm:ss", value.toString()));
            }
        }
        // Added after iterating, so the key iterator is not invalidated
        for (Map.Entry<String, Long> entry : times.entrySet()) {
            object.put(entry.getKey(), entry.getValue());
        }
    }
}
