package com.alrivel.doweing.challenge.callback;

/**
 * Another name for DrawingList: the routes of a group.
 */
public interface RouteListCallback<G> extends DrawingList<G> {
}
