/*
 * Declares a getter-only view of a pin: its ids, caption, share link, two map-position getters,
 * audio caches and comments.
 */
package com.alrivel.doweing.challenge;

import java.util.ArrayList;

/**
 * Another name for a pin; Pin implements it.
 */
public interface Event {

    long getId();

    Long getGroupId();

    Long getOwnerId();

    String getCaption();

    String getShareLink();

    com.zenlavik.fnmapkit.model.GeoPoint getPosition();

    com.zenlavik.fnmapkit.model.GeoPoint getPoint();

    ArrayList<AudioCache> getAudioCaches();

    ArrayList<CommentItem> getComments();
}
