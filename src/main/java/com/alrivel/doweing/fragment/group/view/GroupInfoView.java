package com.alrivel.doweing.fragment.group.view;

/**
 * groupmap2.GroupMapFragment declares a field of this type and never reads or calls it, so the type has no members.
 */
public class GroupInfoView {
}
