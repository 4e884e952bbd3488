package com.alrivel.doweing.data;

import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.PLIThread;

/**
 * Runs a BackgroundTask on a PLIThread: new TaskThread(task).start().
 */
public class TaskThread extends PLIThread {

    public TaskThread(BackgroundTask task) {
        super(task);
    }
}
