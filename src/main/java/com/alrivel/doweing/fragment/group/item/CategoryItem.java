package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.MemberProfile;

/**
 * A row of the category picker: a member with the name and avatar shown, and whether it is the
 * chosen one.
 */
public class CategoryItem {

    private final MemberProfile member;
    public final String name;
    public final String avatarUrl;
    public boolean selected;

    public CategoryItem(MemberProfile member, String name, String avatarUrl, boolean selected) {
        this.member = member;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.selected = selected;
    }

    public MemberProfile getMember() {
        return member;
    }
}
