package com.alrivel.doweing.challenge;

/**
 * Runs a BackgroundTask on a PLIThread: new RealmThread(task).start().
 */
public class RealmThread extends PLIThread {

    public RealmThread(BackgroundTask task) {
        super(task);
    }
}
