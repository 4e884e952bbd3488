package com.alrivel.doweing.fragment.group.media;

/**
 * A tab of the media panel's type bar: which kind of content it lists.
 */
public class TypeItem {

    public enum Kind {
        TYPE_PHOTO,
        TYPE_DRAWING,
        TYPE_PIN,
        TYPE_POST,
        TYPE_ROUTE
    }

    public final Kind type;

    public TypeItem(Kind type) {
        this.type = type;
    }
}
