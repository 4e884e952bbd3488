/*
 * Runs each write to the challenge cache inside a BackgroundTask on a RealmThread, waits for it,
 * then drains the main looper so the work handed to the main thread has run before the asserts
 * read. The same Challenge instance is kept in a one-slot array across the three tasks. The test
 * can therefore check both fresh lookups by id and that the instance that wrote sees its own
 * change on the main thread. Group2Test and SessionManagerTest reuse runInBackground.
 */
package com.alrivel.doweing.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.model.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A challenge from the server is stored, found, changed and deleted through its cache, with the
 * writes made on a background task as the app makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    /**
     * Starts the task's thread, waits at most 5 s for it, then idles the main looper. Idling after
     * the join matters: work the task posted at its end would otherwise not have run when the
     * caller asserts.
     */
    static void runInBackground(BackgroundTask task) throws InterruptedException {
        RealmThread thread = new RealmThread(task);
        thread.start();
        thread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * JSON for challenge 990 by user 7 in group 3; only title and updated_at vary, so a second
     * call stands for a later version of the same record.
     */
    private static Post challenge(String title, String updatedAt) throws Exception {
        return new Post("{\"id\":990,\"user_id\":7,\"group_id\":3,\"title\":\"" + title + "\",\"content\":null,"
                + "\"cover\":\"c.png\",\"cover_url\":null,\"url_prefix\":\"http://h/\",\"expired_at\":null,\"time_limit\":30,"
                + "\"created_at\":\"2024-05-01 08:30:00\",\"updated_at\":\"" + updatedAt + "\",\"deleted_at\":null}");
    }

    @Test
    public void aChallengeIsStoredFoundChangedAndDeleted() throws Exception {
        final Post received = challenge("Walk", "2024-05-01 08:30:00");
        final Challenge[] cache = new Challenge[1];
        runInBackground(new BackgroundTask() {
            @Override
            public void run() {
                // fromSocial stores the challenge with its author and group, as checked below, and
                // the returned cache is kept for the later tasks.
                cache[0] = Challenge.fromSocial(received, null, null);
            }
        });

        Challenge found = Challenge.findById(990);
        assertEquals("Walk", found.getTitle());
        assertEquals(30, found.getTimeLimit());
        // The expected millis equal the created_at text read as UTC.
        assertEquals(1714552200000L, found.getCreatedTime());
        // The image URL is url_prefix joined with cover; cover_url is null in this JSON.
        assertEquals("http://h/c.png", found.getImage().getUrl());
        // The author and the group are stored with it
        assertNotNull(GroupInfo.findById(7));
        assertNotNull(Group2.findById(3, null));

        final Post changed = challenge("Run", "2024-05-02 08:30:00");
        final boolean[] updated = new boolean[1];
        runInBackground(new BackgroundTask() {
            @Override
            public void run() {
                // updateFrom reports true here, where the title and updated_at both differ from
                // the stored copy.
                updated[0] = cache[0].updateFrom(changed, null, null);
            }
        });
        assertTrue(updated[0]);
        assertEquals("Run", Challenge.findById(990).getTitle());
        // The cache that wrote is bound again on the main thread
        assertEquals("Run", cache[0].getTitle());

        runInBackground(new BackgroundTask() {
            @Override
            public void run() {
                // clearChildren removes the stored challenge, so the lookup by id then gives null.
                cache[0].clearChildren();
            }
        });
        assertNull(Challenge.findById(990));
    }
}
