/*
 * Stand-in for Realm Java's io.realm.annotations.Index (the real library needs Android native code
 * and a bytecode transformer): only what this app uses. Marks a field as indexed. The in-memory
 * stand-in scans its rows either way, so this only records the intent. Kept at run time so the
 * in-memory io.realm stand-in can read it by reflection.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Index {
}
