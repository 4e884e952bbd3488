package com.alrivel.doweing.challenge.callback;

/**
 * Another name for CurrentGroup: the members of a group.
 */
public interface MemberListCallback<G, M> extends CurrentGroup<G, M> {
}
