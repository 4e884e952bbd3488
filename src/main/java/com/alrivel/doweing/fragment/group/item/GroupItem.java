package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.Group2;

/**
 * A row of a group picker: a group that can be selected (TYPE_NONE), or one of the two
 * action rows without a group, TYPE_ENABLE and TYPE_DISABLE.
 */
public class GroupItem {

    public enum ItemType {
        TYPE_NONE,
        TYPE_ENABLE,
        TYPE_DISABLE
    }

    public final ItemType type;
    public final Group2 group;
    public boolean selected;

    public GroupItem(ItemType type) {
        this.type = type;
        this.group = null;
        this.selected = false;
    }

    public GroupItem(Group2 group, boolean selected) {
        this.type = ItemType.TYPE_NONE;
        this.group = group;
        this.selected = selected;
    }
}
