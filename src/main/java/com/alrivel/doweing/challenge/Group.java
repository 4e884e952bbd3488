package com.alrivel.doweing.challenge;

import com.alrivel.doweing.db.GroupRecord;

/**
 * Another name for a group (Group2); every group object is one.
 */
public class Group extends Group3 {

    Group(GroupRecord record) {
        super(record);
    }
}
