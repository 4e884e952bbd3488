package com.alrivel.doweing.challenge;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import com.alrivel.doweing.util.Logger;

/**
 * Base for per-record caches. Fields are copied from a realm object by bindFields. Writes are
 * queued per PLIThread as RealmTransaction tasks and applied by runTasksForThread.
 */
public abstract class RealmBackedCache<T extends RealmObject> {

    private static final String TAG = "c0";

    private final Class<T> realmClass;
    private final String primaryKeyName;
    private final Serializable primaryKeyValue;
    private final Object[] extraArgs;
    @SuppressWarnings("UnusedDeclaration")
    private T cachedObject;

    private final HashMap<PLIThread, ArrayList<RealmTransaction<T>>> transactionTasks = new HashMap<>();

    @SuppressWarnings("SameParameterValue")
    RealmBackedCache(Class<T> realmClass,
                     String primaryKeyName,
                     Serializable primaryKeyValue,
                     T object,
                     Object... extraArgs) {
        this(true, realmClass, primaryKeyName, primaryKeyValue, object, extraArgs);
    }

    RealmBackedCache(boolean addTxTask,
                     Class<T> realmClass,
                     String primaryKeyName,
                     Serializable primaryKeyValue,
                     T object,
                     Object... extraArgs) {
        if (realmClass == null) throw new IllegalArgumentException("realmClass == null");
        if (primaryKeyName == null) throw new IllegalArgumentException("primaryKey == null");
        if (object == null) throw new IllegalArgumentException("object == null");

        this.realmClass = realmClass;
        this.primaryKeyName = primaryKeyName;
        this.primaryKeyValue = primaryKeyValue;
        this.extraArgs = extraArgs;

        // When object.isManaged() is false, the object is kept so getRealmObject can still return it
        // before a stored row is found. Queuing null only registers with the thread, so a later
        // runTasksForThread still rebinds.
        if (!object.isManaged()) {
            this.cachedObject = object;
            if (addTxTask) this.addTransactionTask(null);
        }
        this.bindFields(object, extraArgs);
    }

    /**
     * Logs a warning with a stack trace when realm.isInTransaction() is true. Code running inside a transaction
     * task should pass in the realm it was given.
     */
    final T getRealmObject() {
        Realm realm = AppCleaner.getRealm();
        if (realm.isInTransaction()) {
            Logger.warn(TAG, "please use getRealmObject(Realm) in PLITransactionTask", new Throwable());
        }
        return this.getRealmObject(realm);
    }

    /**
     * A row found by primary key wins and drops cachedObject. Otherwise cachedObject goes through
     * realm.copyToRealm only when realm.isInTransaction() is true, and is then forgotten. Only Long and String keys are
     * handled; any other key type throws.
     */
    final synchronized T getRealmObject(Realm realm) {
        if (this.primaryKeyValue instanceof Long) {
            RealmQuery<T> query = realm.where(this.realmClass);
            query.equalTo(this.primaryKeyName, (Long) this.primaryKeyValue);
            T object = query.findFirst();
            if (object != null) {
                this.cachedObject = null;
                return object;
            }
            object = this.cachedObject;
            if (object != null && realm.isInTransaction()) {
                this.cachedObject = null;
                return realm.copyToRealm(object);
            }
            return object;

        } else if (this.primaryKeyValue instanceof String) {
            RealmQuery<T> query = realm.where(this.realmClass);
            query.equalTo(this.primaryKeyName, (String) this.primaryKeyValue);
            T object = query.findFirst();
            if (object != null) {
                this.cachedObject = null;
                return object;
            }
            object = this.cachedObject;
            if (object != null && realm.isInTransaction()) {
                this.cachedObject = null;
                return realm.copyToRealm(object);
            }
            return object;
        }

        throw new IllegalArgumentException(String.format("%s primary value type (%s) is not be defined",
            this.realmClass.getSimpleName(),
            this.primaryKeyValue.getClass().getSimpleName()
        ));
    }

    /**
     * Removing the thread's queue first means each task runs at most once. Returns null if nothing
     * was queued, no object is found, or object.isValid() turns false, which drops the remaining tasks.
     * The returned Runnable rebinds fields when the caller runs it.
     */
    final Runnable runTasksForThread(PLIThread thread, Realm realm) {
        ArrayList<RealmTransaction<T>> tasks;
        synchronized (this.transactionTasks) {
            tasks = this.transactionTasks.remove(thread);
        }
        if (tasks == null) return null;

        final T object = this.getRealmObject(realm);
        if (object == null) return null;

        for (RealmTransaction<T> task : tasks) {
            if (!object.isValid()) return null;
            task.execute(realm, object);
        }
        return new Runnable() {
            @Override
            public void run() {
                if (!object.isValid()) return;
                bindFields(object, extraArgs);
            }
        };
    }

    /**
     * Must run on a PLIThread. The first call on a thread registers this cache with it, and a null
     * task does only that registration.
     */
    final void addTransactionTask(RealmTransaction<T> task) {
        Thread thread = Thread.currentThread();
        if (!(thread instanceof PLIThread)) {
            throw new IllegalStateException("addTransactionTask must run in PLIThread");
        }
        PLIThread pliThread = (PLIThread) thread;
        synchronized (this.transactionTasks) {
            ArrayList<RealmTransaction<T>> tasks = this.transactionTasks.get(pliThread);
            if (tasks == null) {
                pliThread.register(this);
                tasks = new ArrayList<>();
                this.transactionTasks.put(pliThread, tasks);
            }
            if (task != null) tasks.add(task);
        }
    }

    abstract void bindFields(T object, Object[] args);

    public void refresh() {
        T object = getRealmObject();
        if (object == null) return;

        this.bindFields(object, this.extraArgs);
    }

    /**
     * Queues deleting the stored record. Always returns true.
     */
    public boolean delete() {
        addTransactionTask(new RealmTransaction<T>() {
            @Override
            public void execute(Realm realm, T record) {
                record.deleteFromRealm();
            }
        });
        return true;
    }

    /**
     * Two caches are equal when they share a realm class and primary key value, whichever instance
     * read the record.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RealmBackedCache)) return false;
        RealmBackedCache that = (RealmBackedCache) o;

        return (this.realmClass.equals(that.realmClass) && this.primaryKeyValue.equals(that.primaryKeyValue));
    }
}
