package com.alrivel.doweing.challenge;

import com.alrivel.doweing.db.CommentRecord;

/**
 * A comment the server wrote (its content is a JSON object with "system"), not a member.
 */
public class SystemComment extends CommentItem {
    static final String KEY = "system";

    SystemComment(CommentRecord record) {
        super(record);
    }
}
