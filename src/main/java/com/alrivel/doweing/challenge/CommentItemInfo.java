package com.alrivel.doweing.challenge;

/**
 * Another name for a comment as a list entry; CommentItem implements it.
 */
public interface CommentItemInfo {

    long getCreatedTime();

    String getContent();
}
