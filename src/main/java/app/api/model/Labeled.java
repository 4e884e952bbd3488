/*
 * Declares getLabel for any type that offers a text label.
 */
package app.api.model;

public interface Labeled {
    String getLabel();
}
