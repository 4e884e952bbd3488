package com.alrivel.doweing.challenge;

/**
 * Kind of a chat message, from Message2.type: text, or a picture, video or voice attachment.
 */
public enum ChatSendType {
    TEXT("text"), PICTURE_SEND("picture"), VIDEO_SEND("video"), AUDIO_SEND("audio");

    private final String value;

    ChatSendType(String value) {
        this.value = value;
    }

    /** The server's value, e.g. "picture". */
    public String getValue() {
        return value;
    }

    /** An unknown or missing value is TEXT. */
    public static ChatSendType fromValue(String value) {
        if (value != null) {
            for (ChatSendType type : values()) {
                if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) return type;
            }
        }
        return TEXT;
    }
}
