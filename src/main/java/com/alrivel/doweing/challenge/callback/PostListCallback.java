package com.alrivel.doweing.challenge.callback;

/**
 * Another name for MediaCallback2: the posts of a group.
 */
public interface PostListCallback<G> extends MediaCallback2<G> {
}
