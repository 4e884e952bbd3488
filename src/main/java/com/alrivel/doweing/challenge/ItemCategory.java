package com.alrivel.doweing.challenge;

/**
 * What a comment is attached to, from Comment.commentableType.
 */
public enum ItemCategory {
    POINT("point"), POST("post"), CHALLENGE("challenge");

    private final String value;

    ItemCategory(String value) {
        this.value = value;
    }

    /** The server's value, e.g. "point". */
    public String getValue() {
        return value;
    }

    /**
     * Accepts the plain value ("point") as well as a class-style one ("App\\Point"): only the
     * part after the last backslash or dot counts. Unknown or missing gives null.
     */
    public static ItemCategory fromValue(String value) {
        if (value == null) return null;
        int cut = Math.max(value.lastIndexOf('\\'), value.lastIndexOf('.'));
        String name = value.substring(cut + 1);
        for (ItemCategory category : values()) {
            if (category.value.equalsIgnoreCase(name)) return category;
        }
        return null;
    }
}
