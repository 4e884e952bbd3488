/*
 * Feeds literal JSON strings to ApiError, PageList and JsonTimeConverter and asserts the fields
 * they expose. The failing cases check that bad input throws instead of yielding a partial object.
 */
package app.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the app reads what the server sends: errors, pages and timestamps. */
@RunWith(RobolectricTestRunner.class)
public class ServerJsonTest {

    @Test
    public void errorBodiesBecomeCodesAndMessages() {
        ApiError nested = ApiError.parse("{\"error\":{\"code\":404,\"message\":\"No such group.\"}}");
        assertEquals(404, nested.code);
        assertEquals("No such group.", nested.message);

        // A string error with a description is read OAuth-style: invalid_grant maps to 103, and
        // the description becomes the message.
        ApiError oauth = ApiError.parse("{\"error\":\"invalid_grant\",\"error_description\":\"Bad token.\"}");
        assertEquals(103, oauth.code);
        assertEquals("Bad token.", oauth.message);
        // An unrecognised error string gives 100, and a description key set to null still counts
        // as present.
        assertEquals(100, ApiError.parse("{\"error\":\"other\",\"error_description\":null}").code);
    }

    @Test
    public void bodiesThatAreNoErrorOrNoJson() {
        // Valid JSON without an error key is not an error, so parse returns null.
        assertNull(ApiError.parse("{\"id\":5}"));

        // A body that is not JSON falls back to 10001 and keeps its raw text as the message.
        ApiError empty = ApiError.parse("");
        assertEquals(10001, empty.code);
        ApiError html = ApiError.parse("<html>Bad gateway</html>");
        assertEquals(10001, html.code);
        assertEquals("<html>Bad gateway</html>", html.message);
        // an OAuth error without its description is not understood either
        assertEquals(10001, ApiError.parse("{\"error\":\"invalid_request\"}").code);
        // the rebuilt body carries the code
        assertEquals(10000, ApiError.ofMessage("network error.").json.optInt("error"));
    }

    @Test
    public void pageKeepsItemOrderAndCounts() throws Exception {
        // The mapper gets each item's JSON text. Array order is kept, and count and total come
        // from their own keys.
        PageList<String> page = new PageList<>(
                "{\"items\":[{\"id\":2},{\"id\":1}],\"count\":2,\"total\":7,\"limit\":2,\"sort\":null,\"order\":\"desc\",\"page\":1}",
                json -> String.valueOf(new JSONObject(json).getInt("id")));
        assertEquals("2", page.items.get(0));
        assertEquals("1", page.items.get(1));
        assertEquals(2, page.count);
        assertEquals(7, page.total);

        try {
            // Without limit, sort, order and page, the constructor throws.
            new PageList<>("{\"items\":[],\"count\":0,\"total\":0}", json -> json);
            fail("a page without its paging keys is refused");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void serverTimesBecomeMillisecondsAtEveryDepth() throws Exception {
        JSONObject json = new JsonTimeConverter("{\"created_at\":\"2024-05-01 08:30:00\",\"deleted_at\":null,"
                + "\"comments\":[{\"updated_at\":\"1970-01-01 00:00:01\"}]}").json;
        // created_at is replaced by created_time in epoch milliseconds, while a null deleted_at
        // stays as it was.
        assertEquals(1714552200000L, json.getLong("created_time"));
        assertFalse(json.has("created_at"));
        assertTrue(json.isNull("deleted_at"));
        // One second past the epoch must read as 1000, which holds only if the text is taken as
        // UTC; the object inside the array is converted too.
        assertEquals(1000L, json.getJSONArray("comments").getJSONObject(0).getLong("updated_time"));

        try {
            // Text that does not parse as a time fails the whole conversion with ParseException.
            new JsonTimeConverter("{\"created_at\":\"yesterday\"}");
            fail("text that is no time is refused");
        } catch (ParseException expected) {
        }
    }
}
