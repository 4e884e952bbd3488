/*
 * Pins down the rules of BackgroundTask on a RealmThread using a minimal cache, Note, over a
 * one-table Realm record. Each test starts a thread and joins it, and only some then idle the main
 * looper. This lets them tell what happened before the commit, at the commit and in the main
 * thread's turn. Note queues its write through addTransactionTask and logs each bind with the
 * thread's name, which is how the order of rebind and posts is checked.
 */
package com.alrivel.doweing.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The background task rules: writes made on a PLIThread are committed together when the task
 * ends (or at notifyChanged), and only then does the main thread rebind the caches and run what
 * the task handed over, in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class PLIThreadTest {

    /**
     * Realm model behind Note; id is the primary key the cache looks the record up by.
     */
    public static class NoteRecord extends RealmObject {
        @PrimaryKey
        private long id;
        private String text;

        /**
         * Realm needs a public no-argument constructor to build managed instances.
         */
        public NoteRecord() {
        }

        NoteRecord(long id, String text) {
            this.id = id;
            this.text = text;
        }

        public long getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Cache bound to one NoteRecord by id. Its constructor passes the unmanaged record to the
     * base, and the last test shows that building one off a PLIThread throws from
     * addTransactionTask.
     */
    static class Note extends RealmBackedCache<NoteRecord> {
        String text;
        final ArrayList<String> events;

        Note(NoteRecord record, ArrayList<String> events) {
            // The base gets the model class, the primary-key field name, the key value and the
            // record to store.
            super(NoteRecord.class, "id", record.getId(), record);
            this.events = events;
        }

        @Override
        void bindFields(NoteRecord object, Object[] args) {
            text = object.getText();
            if (events != null) events.add("bound " + text + " on " + Thread.currentThread().getName());
        }

        void setText(final String newText) {
            // The edit is queued, not applied: the record changes only when the queued transaction
            // runs.
            addTransactionTask(new RealmTransaction<NoteRecord>() {
                @Override
                public void execute(Realm realm, NoteRecord record) {
                    record.setText(newText);
                }
            });
        }
    }

    private final ArrayList<String> events = new ArrayList<>();
    /**
     * Name of the main looper's thread, compared with the thread each bind and post ran on.
     */
    private final String mainThread = Looper.getMainLooper().getThread().getName();

    @Before
    public void setUp() {
        // Realm must be initialised with the test application before any test opens a Realm.
        Realm.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads through AppCleaner's Realm on the calling thread, so it sees committed data.
     */
    private static NoteRecord stored(long id) {
        return AppCleaner.getRealm().where(NoteRecord.class).equalTo("id", id).findFirst();
    }

    /**
     * Unlike ChallengeTest.runInBackground, this does not idle the main looper, so a test can look
     * at the state between the commit and the main thread's turn.
     */
    private void runAndWait(BackgroundTask task) throws InterruptedException {
        RealmThread thread = new RealmThread(task);
        thread.start();
        thread.join(5000);
    }

    @Test
    public void writesAreCommittedWhenTheTaskEndsThenHandedToTheMainThread() throws Exception {
        final Note[] note = new Note[1];
        runAndWait(new BackgroundTask() {
            @Override
            public void run() {
                note[0] = new Note(new NoteRecord(1, "draft"), null);
                note[0].setText("final");
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        events.add("posted sees " + note[0].text + " on " + Thread.currentThread().getName());
                    }
                });
                // Read inside the task: the record is not stored yet, because queued writes wait
                // for the task to end.
                events.add("task done, stored: " + (stored(1) != null));
            }
        });

        // After the join the commit has happened and the text is final, though nothing has run on
        // the main thread.
        assertEquals("final", stored(1).getText());
        assertEquals(1, events.size());
        assertEquals("task done, stored: false", events.get(0));

        // The posted runnable fires only now, and the note it reads has already been rebound to
        // final.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("posted sees final on " + mainThread, events.get(1));
    }

    @Test
    public void theMainThreadRebindsBeforeItRunsWhatWasPosted() throws Exception {
        runAndWait(new BackgroundTask() {
            @Override
            public void run() {
                // This first task only stores record 2, so the second task can read it back as
                // stored.
                new Note(new NoteRecord(2, "a"), null);
            }
        });
        events.clear();

        runAndWait(new BackgroundTask() {
            @Override
            public void run() {
                Note note = new Note(stored(2), events);
                // Drops any bind logged while the note was constructed, so only the rebind after
                // the commit is counted.
                events.clear();
                note.setText("b");
                // runOnMainThread and post both hand work to the main thread; the asserts show
                // they run in the order given, after the rebind.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        events.add("first post");
                    }
                });
                post(new Runnable() {
                    @Override
                    public void run() {
                        events.add("second post");
                    }
                });
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly three events: one rebind with the new text on the main thread, then the two
        // runnables in order.
        assertEquals(3, events.size());
        assertEquals("bound b on " + mainThread, events.get(0));
        assertEquals("first post", events.get(1));
        assertEquals("second post", events.get(2));
    }

    @Test
    public void notifyChangedCommitsBeforeTheTaskGoesOn() throws Exception {
        final NoteRecord[] seen = new NoteRecord[1];
        runAndWait(new BackgroundTask() {
            @Override
            public void run() {
                Note note = new Note(new NoteRecord(3, "x"), null);
                note.setText("y");
                // notifyChanged commits the queued writes at once, so the read just after it sees
                // y while the task is still running.
                notifyChanged();
                seen[0] = stored(3);
            }
        });

        assertNotNull(seen[0]);
        assertEquals("y", seen[0].getText());
    }

    @Test
    public void cachesCannotQueueWritesOffAPliThread() {
        try {
            // On the test's main thread the Note constructor throws.
            new Note(new NoteRecord(4, "main"), null);
            fail();
        } catch (IllegalStateException expected) {
            // RealmBackedCache.addTransactionTask
        }
        // Nothing was stored for id 4, so the failed constructor left no write behind.
        assertNull(stored(4));
    }
}
