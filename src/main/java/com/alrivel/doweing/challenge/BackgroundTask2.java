package com.alrivel.doweing.challenge;

/**
 * Runs a BackgroundTask on a PLIThread: new BackgroundTask2(task).start().
 */
public class BackgroundTask2 extends PLIThread {

    public BackgroundTask2(BackgroundTask task) {
        super(task);
    }
}
