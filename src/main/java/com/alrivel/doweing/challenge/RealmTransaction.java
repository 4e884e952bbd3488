package com.alrivel.doweing.challenge;

import io.realm.Realm;

/**
 * One queued write to a record. RealmBackedCache queues these per PLIThread; the thread runs them
 * inside its write transaction, passing the record found by the cache's primary key.
 */
public abstract class RealmTransaction<T> {

    public abstract void execute(Realm realm, T record);
}
