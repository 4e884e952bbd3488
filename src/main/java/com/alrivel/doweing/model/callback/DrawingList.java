package com.alrivel.doweing.model.callback;

/**
 * The routes of a group (see challenge.callback.DrawingList).
 */
public interface DrawingList<G> extends com.alrivel.doweing.challenge.callback.DrawingList<G> {
}
