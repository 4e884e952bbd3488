package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.Member;

/**
 * A row of the member picker: the member, whether the member's location is known, the distance
 * to it in metres (-1 for the selected member, 0 when unknown), and whether the row is checked.
 */
public class MemberItem {

    public final Member member;
    public final boolean located;
    public final float distance;
    public boolean checked;

    public MemberItem(Member member, boolean located, float distance, boolean checked) {
        this.member = member;
        this.located = located;
        this.distance = distance;
        this.checked = checked;
    }
}
