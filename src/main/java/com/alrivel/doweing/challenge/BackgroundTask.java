package com.alrivel.doweing.challenge;

import android.os.Handler;
import android.os.Looper;

/**
 * The body of a background job, run by a PLIThread (BackgroundTask2, RealmThread, TaskThread).
 * Writes the body makes to cached records are queued on that thread and committed when the body
 * ends, or earlier through notifyChanged(). Runnables the body hands to the main thread run there
 * only after those writes are committed and the caches rebound, in the order they were handed over.
 */
public abstract class BackgroundTask implements Runnable {

    private static Handler mainHandler;

    /**
     * Commits the writes queued so far and hands over what was posted so far.
     */
    protected void notifyChanged() {
        Thread thread = Thread.currentThread();
        if (thread instanceof PLIThread) {
            ((PLIThread) thread).flush();
        }
    }

    /**
     * Called on a PLIThread, the runnable waits for the thread's next commit; called elsewhere it
     * is posted to the main thread at once.
     */
    protected void postToMainThread(Runnable runnable) {
        Thread thread = Thread.currentThread();
        if (thread instanceof PLIThread) {
            ((PLIThread) thread).postAfterCommit(runnable);
        } else {
            postNow(runnable);
        }
    }

    protected void runOnMainThread(Runnable runnable) {
        postToMainThread(runnable);
    }

    protected void runOnUiThread(Runnable runnable) {
        postToMainThread(runnable);
    }

    protected void runOnMain(Runnable runnable) {
        postToMainThread(runnable);
    }

    protected void runOnUi(Runnable runnable) {
        postToMainThread(runnable);
    }

    protected void post(Runnable runnable) {
        postToMainThread(runnable);
    }

    protected void finish(Runnable runnable) {
        postToMainThread(runnable);
    }

    static void postNow(Runnable runnable) {
        synchronized (BackgroundTask.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(runnable);
    }
}
