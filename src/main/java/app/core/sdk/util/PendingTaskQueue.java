/*
 * schedule keeps each wrapped callback in pending and posts it to a main-looper Handler; cancelAll
 * pulls every listed Runnable off the Handler and empties the list.
 */
package app.core.sdk.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Timers on the main thread. Each scheduled callback fires once after its delay unless
 * cancelAll() runs first.
 */
public class PendingTaskQueue {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Runnable> pending = new ArrayList<>();

    public interface TimerCallback {
        void onTimeout(PendingTaskQueue queue);
    }

    public void schedule(long delayMillis, final TimerCallback callback) {
        // The one-element array lets the Runnable refer to itself.
        final Runnable[] holder = new Runnable[1];
        holder[0] = new Runnable() {
            @Override
            public void run() {
                synchronized (pending) {
                    // A failed remove means cancelAll already ran, so the callback is skipped; it
                    // runs outside the lock, so it may call schedule or cancelAll itself.
                    if (!pending.remove(holder[0])) return;
                }
                callback.onTimeout(PendingTaskQueue.this);
            }
        };
        synchronized (pending) {
            pending.add(holder[0]);
        }
        handler.postDelayed(holder[0], delayMillis);
    }

    public void cancelAll() {
        synchronized (pending) {
            for (Runnable each : pending) {
                handler.removeCallbacks(each);
            }
            pending.clear();
        }
    }
}
