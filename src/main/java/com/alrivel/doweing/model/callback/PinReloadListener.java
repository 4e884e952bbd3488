package com.alrivel.doweing.model.callback;

/**
 * The pins of a group (see challenge.callback.PinReloadListener).
 */
public interface PinReloadListener<G> extends com.alrivel.doweing.challenge.callback.PinReloadListener<G> {
}
