package com.alrivel.doweing.challenge;

import java.util.ArrayList;

import io.realm.Realm;

/**
 * A worker thread that owns the writes its task makes to RealmBackedCache records. Caches queue
 * their writes per thread and register here (RealmBackedCache.addTransactionTask throws on any
 * other thread). When the task ends, or when it calls BackgroundTask.notifyChanged(), the thread
 * runs every queued write in one Realm transaction, commits, and then on the main thread first
 * rebinds the caches and then runs what the task posted, in order. The thread's Realm is closed
 * when it ends.
 */
public class PLIThread extends Thread {

    private final ArrayList<RealmBackedCache<?>> caches = new ArrayList<>();
    private final ArrayList<Runnable> pendingPosts = new ArrayList<>();

    public PLIThread(Runnable task) {
        super(task);
    }

    /**
     * Registers a cache that has writes queued for this thread. A cache is kept once.
     */
    void register(RealmBackedCache<?> cache) {
        for (RealmBackedCache<?> each : caches) {
            if (each == cache) return;
        }
        caches.add(cache);
    }

    void postAfterCommit(Runnable runnable) {
        pendingPosts.add(runnable);
    }

    @Override
    public void run() {
        try {
            super.run();
            flush();
        } finally {
            AppCleaner.cleanUp();
        }
    }

    /**
     * Commits the queued writes, then hands the rebinding and the posted runnables to the main
     * thread. A write that throws cancels the whole transaction and is thrown on.
     */
    void flush() {
        final ArrayList<Runnable> mainThreadWork = new ArrayList<>();
        if (!caches.isEmpty()) {
            ArrayList<RealmBackedCache<?>> registered = new ArrayList<>(caches);
            caches.clear();
            Realm realm = AppCleaner.getRealm();
            realm.beginTransaction();
            try {
                for (RealmBackedCache<?> cache : registered) {
                    Runnable rebind = cache.runTasksForThread(this, realm);
                    if (rebind != null) mainThreadWork.add(rebind);
                }
                realm.commitTransaction();
            } catch (RuntimeException e) {
                if (realm.isInTransaction()) realm.cancelTransaction();
                throw e;
            }
        }
        mainThreadWork.addAll(pendingPosts);
        pendingPosts.clear();
        if (mainThreadWork.isEmpty()) return;
        BackgroundTask.postNow(new Runnable() {
            @Override
            public void run() {
                for (Runnable each : mainThreadWork) {
                    each.run();
                }
            }
        });
    }
}
