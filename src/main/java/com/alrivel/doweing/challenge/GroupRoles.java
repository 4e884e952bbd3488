/*
 * Holds four nested interfaces that carry only constants and no methods, so each name here hands
 * out the enum's own instance and == matches across both spellings.
 */
package com.alrivel.doweing.challenge;

/**
 * Holder under which some callers name the app's enums (GroupRoles.PinType.SPEED_CAM ...). Each
 * nested type is implemented by the one top-level enum of that name and its constants are that
 * enum's constants, so GroupRoles.X.Y and X.Y are the same value.
 */
public interface GroupRoles {

    /**
     * Inside GroupRoles the simple name PinType means this nested interface, so every field type
     * and value is written with the package name to reach the enum instead.
     */
    interface PinType {
        com.alrivel.doweing.challenge.PinType NORMAL = com.alrivel.doweing.challenge.PinType.NORMAL;
        com.alrivel.doweing.challenge.PinType POST_PHOTO = com.alrivel.doweing.challenge.PinType.POST_PHOTO;
        com.alrivel.doweing.challenge.PinType SPEED_CAM = com.alrivel.doweing.challenge.PinType.SPEED_CAM;
        com.alrivel.doweing.challenge.PinType AUDIO_GUIDE = com.alrivel.doweing.challenge.PinType.AUDIO_GUIDE;
        com.alrivel.doweing.challenge.PinType CHECK_IN = com.alrivel.doweing.challenge.PinType.CHECK_IN;
    }

    /**
     * Interface fields are implicitly public static final, so each line copies one enum constant.
     * A constant added to the enum needs a line here before this name offers it.
     */
    interface GroupType {
        com.alrivel.doweing.challenge.GroupType PERSONAL = com.alrivel.doweing.challenge.GroupType.PERSONAL;
        com.alrivel.doweing.challenge.GroupType SECRET = com.alrivel.doweing.challenge.GroupType.SECRET;
        com.alrivel.doweing.challenge.GroupType CLOSED = com.alrivel.doweing.challenge.GroupType.CLOSED;
        com.alrivel.doweing.challenge.GroupType OPEN = com.alrivel.doweing.challenge.GroupType.OPEN;
        com.alrivel.doweing.challenge.GroupType CHANNEL = com.alrivel.doweing.challenge.GroupType.CHANNEL;
    }

    /**
     * EMPTY is kept here too, since MemberStatus.fromValue falls back to it, so code using this
     * spelling can test for a user outside the group.
     */
    interface MemberStatus {
        com.alrivel.doweing.challenge.MemberStatus OWNER = com.alrivel.doweing.challenge.MemberStatus.OWNER;
        com.alrivel.doweing.challenge.MemberStatus ADMINISTRATOR = com.alrivel.doweing.challenge.MemberStatus.ADMINISTRATOR;
        com.alrivel.doweing.challenge.MemberStatus MEMBER = com.alrivel.doweing.challenge.MemberStatus.MEMBER;
        com.alrivel.doweing.challenge.MemberStatus EXPECTANT = com.alrivel.doweing.challenge.MemberStatus.EXPECTANT;
        com.alrivel.doweing.challenge.MemberStatus INVITEE = com.alrivel.doweing.challenge.MemberStatus.INVITEE;
        com.alrivel.doweing.challenge.MemberStatus EMPTY = com.alrivel.doweing.challenge.MemberStatus.EMPTY;
    }

    /**
     * Only the constants listed here can be reached through this name.
     */
    interface ChatSendResult {
        com.alrivel.doweing.challenge.ChatSendResult SUCCESS = com.alrivel.doweing.challenge.ChatSendResult.SUCCESS;
        com.alrivel.doweing.challenge.ChatSendResult FAIL = com.alrivel.doweing.challenge.ChatSendResult.FAIL;
    }
}
