/*
 * Stand-in for Realm Java's io.realm.annotations.Ignore (the real library needs Android native
 * code and a bytecode transformer): only what this app uses. Marks a field that is not stored:
 * copies leave it out and queries cannot name it. Kept at run time so the in-memory io.realm
 * stand-in can read it by reflection.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
