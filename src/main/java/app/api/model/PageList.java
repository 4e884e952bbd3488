/*
 * Parses one page of a paged JSON listing. Every element of the required "items" array is handed,
 * in array order, to a caller-supplied ItemParser, and the count and total from the same object
 * are kept.
 */
package app.api.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageList<Item> {
    /**
     * Lets each model supply its own string constructor as the element parser; any exception it
     * throws aborts the whole page.
     */
    public interface ItemParser<Item> {
        Item parse(String json) throws ParseException, JSONException;
    }

    public final List<Item> items;
    public final int count;
    public final int total;

    public PageList(String json, ItemParser<Item> parser) throws ParseException, JSONException {

        JSONObject object = new JSONObject(json);
        JSONArray itemsJSONArray = object.getJSONArray("items");
        this.items = new ArrayList<>();
        for (int i = 0; i < itemsJSONArray.length(); i++) {
            this.items.add(parser.parse(itemsJSONArray.getString(i)));
        }
        // count, total, limit and page must all be present as integers, and sort and order must be
        // present even if null; otherwise JSONException ends construction.
        this.count = object.getInt("count");
        this.total = object.getInt("total");
        object.getInt("limit");
        Object sort = object.get("sort");
        if (sort != JSONObject.NULL) { sort.toString(); }
        Object order = object.get("order");
        if (order != JSONObject.NULL) { order.toString(); }
        object.getInt("page");
    }
}
