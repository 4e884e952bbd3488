package com.alrivel.doweing.model.type;

/**
 * Another name for challenge.MemberStatus: implemented by that enum, its constants are that
 * enum's constants, so MemberRole.EXPECTANT == MemberStatus.EXPECTANT.
 */
public interface MemberRole {
    com.alrivel.doweing.challenge.MemberStatus OWNER = com.alrivel.doweing.challenge.MemberStatus.OWNER;
    com.alrivel.doweing.challenge.MemberStatus ADMINISTRATOR = com.alrivel.doweing.challenge.MemberStatus.ADMINISTRATOR;
    com.alrivel.doweing.challenge.MemberStatus MEMBER = com.alrivel.doweing.challenge.MemberStatus.MEMBER;
    com.alrivel.doweing.challenge.MemberStatus EXPECTANT = com.alrivel.doweing.challenge.MemberStatus.EXPECTANT;
    com.alrivel.doweing.challenge.MemberStatus INVITEE = com.alrivel.doweing.challenge.MemberStatus.INVITEE;
    com.alrivel.doweing.challenge.MemberStatus EMPTY = com.alrivel.doweing.challenge.MemberStatus.EMPTY;
}
