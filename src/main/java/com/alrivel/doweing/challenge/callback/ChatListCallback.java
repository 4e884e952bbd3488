package com.alrivel.doweing.challenge.callback;

/**
 * Another name for PinListListener: the chats of a group.
 */
public interface ChatListCallback<G> extends PinListListener<G> {
}
