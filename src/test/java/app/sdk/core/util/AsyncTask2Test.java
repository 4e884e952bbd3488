/*
 * Checks the two ways AsyncTask2 returns a result. With a TaskCallback, execute returns null at
 * once, and the callback receives the first published value on the main looper. Without a
 * callback, execute blocks until the task calls complete, from any thread, and returns that value.
 */
package app.sdk.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the SDK's calls hand back their results. */
@RunWith(RobolectricTestRunner.class)
public class AsyncTask2Test {

    @Test
    public void withACallbackTheResultArrivesOnTheMainThread() throws Exception {
        // Lets the test wait until the worker body has finished before it drives the main looper.
        final CountDownLatch ran = new CountDownLatch(1);
        final ArrayList<Object> delivered = new ArrayList<>();
        final Thread[] workerThread = new Thread[1];
        AsyncTask2<String, Void> task = new AsyncTask2<>(new AsyncTask2.Task<String, Void>() {
            @Override
            public void run(AsyncTask2.TaskContext<String> context, Void... values) {
                workerThread[0] = Thread.currentThread();
                context.publish("done");
                // Only the first published value is delivered; the size check below shows this
                // second one is dropped.
                context.publish("ignored");
                ran.countDown();
            }
        }, new AsyncTask2.TaskCallback<String>() {
            @Override
            public void onComplete(String result) {
                delivered.add(result);
                delivered.add(Thread.currentThread());
            }
        });

        assertNull(task.execute());
        ran.await(5, TimeUnit.SECONDS);
        // The worker is done, but nothing has arrived yet: delivery is posted to the main looper
        // rather than made directly.
        assertEquals(0, delivered.size());
        // Running the queued main-looper work is what delivers the result.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, delivered.size());
        assertEquals("done", delivered.get(0));
        assertSame(Looper.getMainLooper().getThread(), delivered.get(1));
        // The task body itself ran off the main thread.
        assertEquals(false, workerThread[0] == Looper.getMainLooper().getThread());
    }

    @Test
    public void withoutACallbackExecuteWaitsForTheResult() {
        // This Task overrides execute instead of run, and completes from a new thread. With no
        // callback, execute returns only once complete has been called.
        String result = new AsyncTask2<String, Void>(new AsyncTask2.Task<String, Void>() {
            @Override
            public void execute(final AsyncTask2.TaskContext<String> context, Void... values) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        context.complete("from another thread");
                    }
                }).start();
            }
        }, null).execute();

        assertEquals("from another thread", result);
    }
}
