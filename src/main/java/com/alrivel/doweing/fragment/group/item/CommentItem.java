package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.Member;

/**
 * A row of the challenge comment list: a challenge comment together with the member who wrote it.
 * Not the model class challenge.CommentItem, which it wraps.
 */
public class CommentItem {
    private final Member member;
    private final com.alrivel.doweing.challenge.CommentItem comment;

    public CommentItem(Member member, com.alrivel.doweing.challenge.CommentItem comment) {
        this.member = member;
        this.comment = comment;
    }

    public Member getMember() {
        return member;
    }

    public com.alrivel.doweing.challenge.CommentItem getChallengeComment() {
        return comment;
    }
}
