package com.alrivel.doweing.challenge;

/**
 * Outcome of sending a chat message. GroupRoles.ChatSendResult names these same values.
 */
public enum ChatSendResult implements GroupRoles.ChatSendResult {
    SUCCESS, FAIL
}
