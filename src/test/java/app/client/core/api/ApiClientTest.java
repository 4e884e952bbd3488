/*
 * Exercises ApiClient's static request methods end to end against a StubServer that is started
 * once per class. All the tests share one seeded user, that user's token and a seeded closed group
 * through static fields. Each call returns an ApiResult<String>, and the ok helper asserts that
 * the call succeeded and parses its body as JSON, so a test reads the reply's fields directly. The
 * tests cover the full life of a point, a multipart upload with progress reports, and how HTTP
 * error statuses end up in ApiResult.error.
 */
package app.client.core.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.sdk.core.api.data.ApiResult;
import stubserver.StubServer;

/**
 * ApiClient through its real senders (form POST, GET batch, JSON PUT, DELETE, multipart upload)
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private static StubServer server;
    /**
     * Bearer token issued by the server for the seeded user in startServer and reused by every
     * request.
     */
    private static String token;
    /**
     * Kept as a String because ApiClient takes ids as strings; the tests parse it back with
     * Long.parseLong to compare it with numeric JSON fields.
     */
    private static String group;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        long user = server.seedUser("alice", "Alice Example");
        token = server.token(user);
        group = String.valueOf(server.seedGroup("closed", "Walkers", user));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static JSONObject ok(ApiResult<String> result) throws Exception {
        // The result's string form is the assertion message, so a failing call shows what came
        // back.
        assertTrue(String.valueOf(result), result.success);
        assertNull(result.error);
        // Throws if the body is not a JSON object, which also fails the test.
        return new JSONObject(result.data);
    }

    @Test
    public void aPinIsCreatedReadListedChangedAndDeleted() throws Exception {
        // The assertions at the next lines show that 35.5 and 139.25 are stored as lat and lng;
        // the last argument is left null.
        JSONObject created = ok(ApiClient.createPoint(token, group, "normal", "x", "Well", "Fresh water", 35.5, 139.25, null));
        String id = String.valueOf(created.getLong("id"));
        assertEquals(Long.parseLong(group), created.getLong("group_id"));
        assertEquals(139.25, created.getDouble("lng"), 0);

        assertEquals("Well", ok(ApiClient.getPoint(token, id, "")).getString("title"));
        // The query string is passed whole, including its leading question mark.
        JSONObject page = ok(ApiClient.searchGroupPoints(token, group, "?page=1&limit=10&type=normal"));
        assertEquals(1, page.getInt("total"));
        assertEquals(id, String.valueOf(page.getJSONArray("items").getJSONObject(0).getLong("id")));

        // null fields stay out of the JSON body, so they keep their values
        JSONObject changed = ok(ApiClient.updatePoint(token, id, null, null, "Old well", null, null, null, null));
        assertEquals("Old well", changed.getString("title"));
        assertEquals("Fresh water", changed.getString("description"));
        assertEquals(35.5, changed.getDouble("lat"), 0);

        assertFalse(ok(ApiClient.deletePoint(token, id)).isNull("deleted_at"));
        // Once deleted, the point no longer counts in the group search, so the total drops from 1
        // to 0.
        assertEquals(0, ok(ApiClient.searchGroupPoints(token, group, "?page=1")).getInt("total"));
    }

    @Test
    public void anUploadReportsProgressToTheEndAndTheReplyNamesTheFile() throws Exception {
        File file = File.createTempFile("track", ".png");
        byte[] bytes = new byte[100000];
        // Each byte holds i modulo 256, so a chunk that is lost or shifted in the multipart body
        // changes the array compared at the end.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(file.toPath(), bytes);
        List<Integer> progress = new ArrayList<>();

        // progress::add records every percentage the upload reports, in order.
        JSONObject reply = ok(ApiClient.uploadFiles(token, new File[]{file}, progress::add));

        assertTrue(progress.size() > 2);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Each report must be strictly greater than the one before it, so a repeated percentage
        // fails the test.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));
        // The reply is keyed by upload slot, and the first file is under file1.
        JSONObject uploaded = reply.getJSONObject("file1");
        assertTrue(uploaded.getString("filename").endsWith(file.getName()));
        assertEquals("image/png", uploaded.getString("mime"));
        // The bytes the server stored must equal all 100000 bytes that were written.
        assertArrayEquals(bytes, server.file(uploaded.getString("filename")));
    }

    @Test
    public void serverErrorsArriveAsApiErrors() {
        // With a token the server does not recognise, the call fails before the empty query
        // matters.
        ApiResult<String> badToken = ApiClient.searchGroupPoints("not-a-token", group, "");
        assertFalse(badToken.success);
        assertNull(badToken.data);
        assertEquals(401, badToken.error.code);
        assertEquals("Unauthenticated.", badToken.error.message);

        // an error status through the form sender: its body is read from the error stream
        ApiResult<String> noPlace = ApiClient.createPoint(token, group, "normal", "x", "Nowhere", null, null, null, null);
        assertEquals(422, noPlace.error.code);

        // No point with id 999 was created on this server, so the update gets 404.
        ApiResult<String> gone = ApiClient.updatePoint(token, "999", null, null, "t", null, null, null, null);
        assertEquals(404, gone.error.code);
    }
}
