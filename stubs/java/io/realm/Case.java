/*
 * Stand-in for Realm Java's io.realm.Case: whether a string condition of the in-memory RealmQuery
 * stand-in compares letter case.
 */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
