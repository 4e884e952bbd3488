/*
 * An immutable list entry that is either the add-button placeholder, with null media, or a media
 * entry wrapping a Certificate. The private constructor forces creation through the two factories.
 */
package com.alrivel.doweing.drawing.item;

import com.alrivel.doweing.challenge.Certificate;

public class MediaItem {
    public final boolean isAddButton;
    public final Certificate media;

    private MediaItem(boolean isAddButton, Certificate media) {
        this.isAddButton = isAddButton;
        this.media = media;
    }

    public static MediaItem addButton() {
        return new MediaItem(true, null);
    }

    public static MediaItem mediaItem(Certificate media) {
        return new MediaItem(false, media);
    }
}
