package com.alrivel.doweing.challenge;

/**
 * Kind of a pin, from Point2.type. GroupRoles.PinType and Constants.PinType name these same
 * values.
 */
public enum PinType implements GroupRoles.PinType {
    NORMAL, POST_PHOTO, SPEED_CAM, AUDIO_GUIDE, CHECK_IN;

    /** The server's value for this kind: the constant name in lower case, e.g. "speed_cam". */
    public String getValue() {
        return name().toLowerCase(java.util.Locale.ENGLISH);
    }

    /** An unknown or missing value is a NORMAL pin. */
    public static PinType fromValue(String value) {
        if (value != null) {
            for (PinType type : values()) {
                if (type.getValue().equalsIgnoreCase(value)) return type;
            }
        }
        return NORMAL;
    }
}
