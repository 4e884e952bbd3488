package com.alrivel.doweing.challenge;

import com.alrivel.doweing.db.GroupRecord;

/**
 * The class every group object is made as (see Group2), so a group passes as a Group2, Group3,
 * Group or MapGroup alike.
 */
public class MapGroup extends Group {

    MapGroup(GroupRecord record) {
        super(record);
    }
}
