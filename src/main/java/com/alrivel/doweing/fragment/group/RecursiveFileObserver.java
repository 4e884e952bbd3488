/*
 * Watches a directory tree and runs a callback on the activity's UI thread whenever a file in it
 * is closed after writing. startWatching walks the tree once and creates one inner observer per
 * directory. Each inner observer forwards its events, with the full path, to this object's
 * onEvent.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Activity;
import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

class RecursiveFileObserver extends FileObserver {

    private final String path;
    private final int mask;
    private List<DirObserver> observers;
    private final Activity activity;
    private final ActionCallback listener;

    RecursiveFileObserver(String path, Activity activity, ActionCallback listener) {
        super(path, ALL_EVENTS);
        this.path = path;
        this.mask = ALL_EVENTS;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String path) {
        // Only an event exactly equal to CLOSE_WRITE triggers the callback; the path is not passed
        // on.
        if (event == FileObserver.CLOSE_WRITE) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete();
                }
            });
        }
    }

    @Override
    public void startWatching() {
        // Returns at once if already watching, so repeated calls add no observers.
        if (observers != null) return;

        observers = new ArrayList<>();
        Stack<String> stack = new Stack<String>();

        // Push the directory path on the stack
        stack.push(path);

        while (!stack.empty()) {
            String parent = stack.pop();
            // The root directory gets its own inner observer, because this override never starts
            // the outer observer's own watch.
            observers.add(new DirObserver(parent, mask));
            File path = new File(parent);
            File[] files = path.listFiles();
            // listFiles gives null when a directory cannot be listed. Such a directory is still
            // watched, but its subdirectories are not.
            if (null == files) continue;
            for (File f : files) {
                if (f.isDirectory() && !f.getName().equals(".") && !f.getName().equals("..")) {
                    stack.push(f.getPath());
                }
            }
        }

        for (DirObserver observer : observers) {
            observer.startWatching();
        }
    }

    @Override
    public void stopWatching() {
        if (observers == null) return;

        for (DirObserver observer : observers) {
            observer.stopWatching();
        }

        observers.clear();
        // Null marks the stopped state, so the next startWatching walks the tree again.
        observers = null;
    }

    class DirObserver extends FileObserver {
        final String path;

        DirObserver(String path, int mask) {
            super(path, mask);
            this.path = path;
        }

        @Override
        public void onEvent(int event, String file) {
            // Joins the directory and the file name, so /data/x and a.txt become /data/x/a.txt.
            String path = this.path + "/" + file;
            RecursiveFileObserver.this.onEvent(event, path);
        }
    }
}
