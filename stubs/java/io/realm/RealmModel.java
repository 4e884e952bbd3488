/*
 * Stand-in for Realm Java's io.realm.RealmModel (the real library needs Android native code and a
 * bytecode transformer, so it cannot run on a JVM): the marker interface of every stored class.
 */
package io.realm;

public interface RealmModel {
}
