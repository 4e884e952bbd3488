package com.alrivel.doweing.model.callback;

/**
 * The chats of a group (see challenge.callback.PinListListener).
 */
public interface PinListListener<G> extends com.alrivel.doweing.challenge.callback.PinListListener<G> {
}
