/*
 * Every assertion name calls check(), which compares the calling thread's Looper with the main
 * Looper and, on a mismatch, writes an error-level log line without throwing, so execution
 * continues either way. Every logger factory hands back a new nested Logger, or one of its four
 * subclasses, which add nothing to it. Each logger captures the clock and the current thread when
 * it is built, so a timing starts at the factory call. Its lines then go out at debug level
 * through the app's own Logger.
 */
package com.alrivel.doweing.util;

import android.os.Looper;
import android.os.SystemClock;

/**
 * Main-thread assertions and small timing loggers. The assertion is one check under every name
 * the callers use: called off the main thread it logs an error with the caller's stack.
 */
public class ThreadChecker {

    private static final String TAG = "ThreadChecker";

    private static boolean isMainThread() {
        // A thread that has no Looper gets null from myLooper(), so it counts as off the main
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void check() {
        if (!isMainThread()) {
            // The exception is only handed to the log, never thrown; it is built inside check(),
            // so its stack trace shows which caller ran off the main thread.
            android.util.Log.e(TAG, "not on the main thread: " + Thread.currentThread().getName(),
                    new IllegalStateException("must be called on the main thread"));
        }
    }

    public static void checkMainThread() {
        check();
    }

    public static void assertMainThread() {
        check();
    }

    public static void checkThread() {
        check();
    }

    public static void checkOnUiThread() {
        check();
    }

    public static void trace() {
        check();
    }

    public static Logger getLogger() {
        return new Logger();
    }

    public static Logger newLogger() {
        return getLogger();
    }

    public static Logger createLogger() {
        return getLogger();
    }

    public static Logger logger() {
        return getLogger();
    }

    public static Logger begin() {
        return getLogger();
    }

    public static Logger start() {
        return getLogger();
    }

    public static Timer startTimer() {
        return new Timer();
    }

    public static Trace startTrace() {
        return new Trace();
    }

    public static Timing startTiming() {
        return new Timing();
    }

    public static Tracker startTracking() {
        return new Tracker();
    }

    /**
     * Remembers when and on which thread it was made; each line it writes ends with the
     * milliseconds since then and that thread's name.
     */
    public static class Logger {
        /**
         * elapsedRealtime is monotonic and keeps counting in deep sleep, so changes to the wall
         * clock do not skew the figure.
         */
        private final long startTime = SystemClock.elapsedRealtime();
        /**
         * This is the thread that built the logger, not the one calling log; a logger made on the
         * main thread and used from a worker still prints the main thread's name.
         */
        private final String threadName = Thread.currentThread().getName();

        private long getElapsedTime() {
            return SystemClock.elapsedRealtime() - startTime;
        }

        public void log(String tag, String message) {
            // For a logger built at 1000 ms on "main", log("Net", "done") at 1250 ms writes "done
            // (250 ms, main)".
            com.alrivel.doweing.util.Logger.log(tag, message + " (" + getElapsedTime() + " ms, " + threadName + ")");
        }

        public void debug(String tag, String message) {
            log(tag, message);
        }

        public void end(String tag, String message) {
            log(tag, message);
        }

        public void finish(String tag, String message) {
            log(tag, message);
        }
    }

    public static class Timer extends Logger {
    }

    public static class Trace extends Logger {
    }

    public static class Timing extends Logger {
    }

    public static class Tracker extends Logger {
    }
}
