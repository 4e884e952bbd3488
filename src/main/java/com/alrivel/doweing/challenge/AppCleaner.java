package com.alrivel.doweing.challenge;

import io.realm.Realm;

/**
 * Gives each thread one open Realm, kept until the thread releases it: a PLIThread when it ends,
 * the main thread in cleanUp().
 */
public class AppCleaner {

    private static final ThreadLocal<Realm> realms = new ThreadLocal<>();

    public static Realm getRealm() {
        Realm realm = realms.get();
        if (realm == null || realm.isClosed()) {
            realm = Realm.getDefaultInstance();
            realms.set(realm);
        }
        return realm;
    }

    /**
     * Closes the calling thread's Realm, if it opened one. MainActivity calls it when it is
     * destroyed; a later getRealm() opens a new one.
     */
    public static void cleanUp() {
        Realm realm = realms.get();
        realms.remove();
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }
}
