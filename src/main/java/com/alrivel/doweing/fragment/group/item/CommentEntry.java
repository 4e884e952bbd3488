package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Member;

/**
 * A comment together with the member who wrote it.
 */
public class CommentEntry {

    public final Member member;
    public final CommentItem comment;

    public CommentEntry(Member member, CommentItem comment) {
        this.member = member;
        this.comment = comment;
    }
}
