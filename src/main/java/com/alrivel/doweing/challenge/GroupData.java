package com.alrivel.doweing.challenge;

/**
 * groupmap.GroupMapFragment declares a field of this type and never reads or calls it, so the type has no members.
 */
public class GroupData {
}
