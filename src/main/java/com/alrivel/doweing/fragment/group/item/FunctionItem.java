package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.fragment.group.GroupView;

/**
 * A tool of the group drawer's function grid: what it does, its title and its icon.
 */
public class FunctionItem {

    public final GroupView.FunctionType type;
    public final String title;
    public final int iconRes;

    public FunctionItem(GroupView.FunctionType type, String title, int iconRes) {
        this.type = type;
        this.title = title;
        this.iconRes = iconRes;
    }
}
