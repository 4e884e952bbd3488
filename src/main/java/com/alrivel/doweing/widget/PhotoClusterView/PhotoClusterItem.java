/*
 * Wraps one Certificate for a cluster photo; the field is set once, and a null value is not
 * rejected.
 */
package com.alrivel.doweing.widget.PhotoClusterView;

import com.alrivel.doweing.challenge.Certificate;

/**
 * One photo of a PhotoClusterView.
 */
public class PhotoClusterItem {

    public final Certificate media;

    public PhotoClusterItem(Certificate media) {
        this.media = media;
    }
}
