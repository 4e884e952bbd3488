/*
 * Stand-in for Realm Java's io.realm.annotations.Required (the real library needs Android native
 * code and a bytecode transformer): only what this app uses. Marks a field that may not hold null:
 * copying an object with null there throws. Kept at run time so the in-memory io.realm stand-in
 * can read it by reflection.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Required {
}
