package com.alrivel.doweing.challenge.callback;

/**
 * Another name for PinReloadListener: the pins of a group.
 */
public interface PinListCallback<G> extends PinReloadListener<G> {
}
