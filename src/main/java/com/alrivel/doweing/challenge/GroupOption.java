package com.alrivel.doweing.challenge;

/**
 * A group's options as the group map holds them. The map only declares a field of this type and
 * reads nothing from it, so it has no members yet.
 */
public class GroupOption {
}
