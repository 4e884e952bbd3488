/*
 * Immutable description of one preview page: its kind, a media object or a URI, title, subtitle,
 * caption, location and the caller's index.
 */
package com.alrivel.doweing.action.dialog;

import android.net.Uri;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupMember;

public class PreviewItem {
    public enum MediaType {
        IMAGE, VIDEO
    }

    public final MediaType type;
    public final GroupMedia media;
    public final Uri uri;
    public final String title, subtitle, caption;
    public final int index;
    public final GeoPoint location;

    /**
     * The type comes from the media's runtime class, Certificate as IMAGE and GroupMember as
     * VIDEO; any other class or null throws. uri is always null here.
     */
    public PreviewItem(int index, String title, String subtitle, String caption, GeoPoint location, GroupMedia media, boolean remote) {
        if (media instanceof Certificate) {
            type = MediaType.IMAGE;
        } else if (media instanceof GroupMember) {
            type = MediaType.VIDEO;
        } else {
            throw new IllegalArgumentException("only support PLIPicture or PLIVideo");
        }
        this.index = index;
        this.title = title;
        this.subtitle = subtitle;
        this.caption = caption;
        this.media = media;
        uri = null;
        this.location = location;
    }

    /**
     * The caller gives the type and media stays null, so these items are reached only through uri.
     */
    public PreviewItem(MediaType type, int index, String title, String subtitle, String caption, GeoPoint location, Uri uri, boolean isRemote) {
        this.type = type;
        this.index = index;
        this.title = title;
        this.subtitle = subtitle;
        this.caption = caption;
        this.media = null;
        this.uri = uri;
        this.location = location;
    }
}
