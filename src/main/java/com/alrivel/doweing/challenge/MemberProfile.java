package com.alrivel.doweing.challenge;

/**
 * Another name for a user as a list entry (its name and avatar); GroupInfo implements it.
 */
public interface MemberProfile {

    String getName();

    String getAvatarUrl();
}
