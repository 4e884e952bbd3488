package com.alrivel.doweing.challenge;

/**
 * A user's standing in a group: a role (OWNER, ADMINISTRATOR, MEMBER), a pending state
 * (EXPECTANT: asked to join, INVITEE: invited) or EMPTY (not in the group). GroupRoles.MemberStatus,
 * Constants.MemberStatus and model.type.MemberRole name these same values.
 */
public enum MemberStatus implements GroupRoles.MemberStatus, com.alrivel.doweing.model.type.MemberRole {
    OWNER, ADMINISTRATOR, MEMBER, EXPECTANT, INVITEE, EMPTY;

    /** The server's value: the constant name in lower case, e.g. "administrator". */
    public String getValue() {
        return name().toLowerCase(java.util.Locale.ENGLISH);
    }

    /** An unknown or missing value gives EMPTY. */
    public static MemberStatus fromValue(String value) {
        if (value != null) {
            for (MemberStatus status : values()) {
                if (status.getValue().equalsIgnoreCase(value)) return status;
            }
        }
        return EMPTY;
    }

    /**
     * A pending status (expectant or invitee) wins over the role, since the role of a pending
     * user is not yet in force.
     */
    public static MemberStatus of(String role, String status) {
        MemberStatus pending = fromValue(status);
        if (pending == EXPECTANT || pending == INVITEE) return pending;
        return fromValue(role);
    }
}
