package com.alrivel.doweing.challenge;

import com.alrivel.doweing.challenge.type.ContentType;

/**
 * A post block that refers to a pin, route or drawing this device does not have (deleted, or
 * not loaded yet).
 */
public class ErrorItem {
    private final ContentType type;
    private final long id;

    ErrorItem(ContentType type, long id) {
        this.type = type;
        this.id = id;
    }

    /** POINT, ROUTE or DRAWING. */
    public ContentType getType() {
        return type;
    }

    public long getId() {
        return id;
    }
}
