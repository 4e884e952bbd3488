package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Member;

/**
 * The post panel's name for a CommentEntry (a comment with its author).
 */
public class MemberComment extends CommentEntry {

    public MemberComment(Member member, CommentItem comment) {
        super(member, comment);
    }
}
