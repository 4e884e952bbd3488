package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.challenge.GroupMedia;

/**
 * One media file of a pin, as the media panel hands a pin's whole media list to the screens for
 * the preview: the file, the pin's title (the preview's caption), the id of the member who added
 * it and the pin's position. The screens read the caption and the position under several names.
 */
public class MediaItemInfo {

    private final GroupMedia media;
    private final String title;
    private final Long memberId;
    private final GeoPoint position;

    public MediaItemInfo(GroupMedia media, String title, Long memberId, GeoPoint position) {
        this.media = media;
        this.title = title;
        this.memberId = memberId;
        this.position = position;
    }

    public GroupMedia getMedia() {
        return media;
    }

    public Long getMemberId() {
        return memberId;
    }

    /**
     * The caption shown with the file: the pin's title.
     */
    public String getTitle() {
        return title;
    }

    public String getPath() {
        return getTitle();
    }

    public String getMediaUrl() {
        return getTitle();
    }

    public String getThumbnail() {
        return getTitle();
    }

    /**
     * Where the file was added: the pin's position.
     */
    public GeoPoint getPosition() {
        return position;
    }

    public GeoPoint getThumbnailPath() {
        return getPosition();
    }

    public GeoPoint getPreviewUrl() {
        return getPosition();
    }

    public GeoPoint getSource() {
        return getPosition();
    }
}
