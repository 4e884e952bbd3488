package com.alrivel.doweing.challenge;

/**
 * Kind of a group, from Group2.type. GroupRoles.GroupType and Constants.GroupType name these same
 * values.
 */
public enum GroupType implements GroupRoles.GroupType {
    PERSONAL, SECRET, CLOSED, OPEN, CHANNEL;

    /** The server's value: the constant name in lower case, e.g. "closed". */
    public String getValue() {
        return name().toLowerCase(java.util.Locale.ENGLISH);
    }

    /** An unknown or missing value gives null. */
    public static GroupType fromValue(String value) {
        if (value != null) {
            for (GroupType type : values()) {
                if (type.getValue().equalsIgnoreCase(value)) return type;
            }
        }
        return null;
    }
}
