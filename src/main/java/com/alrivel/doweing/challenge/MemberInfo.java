package com.alrivel.doweing.challenge;

import com.alrivel.doweing.db.GroupInfoRecord;

/**
 * Another name for a user within a group; every Member is one.
 */
public class MemberInfo extends GroupInfo {

    MemberInfo(GroupInfoRecord record, boolean addTxTask, Long groupId) {
        super(record, addTxTask, groupId);
    }
}
