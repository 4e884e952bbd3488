/*
 * Adds nothing to MediaItemInfo; the constructor passes media, title, member id and position
 * straight through, so every getter behaves identically.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.challenge.GroupMedia;

/**
 * The post map's name for a MediaItemInfo.
 */
public class PinMediaItem extends MediaItemInfo {

    public PinMediaItem(GroupMedia media, String title, Long memberId, GeoPoint position) {
        super(media, title, memberId, position);
    }
}
