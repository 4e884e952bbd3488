/*
 * Holds one gallery entry: its fixed type, content URI and optional local file, plus the selected,
 * disabled and playing flags that GalleryAdapter reads on each bind to pick masks and icons.
 */
package com.alrivel.doweing.gallery2;

import android.net.Uri;

import com.alrivel.doweing.MyApplication;

import java.io.File;

public class GalleryItem {

    public enum ItemType {
        TYPE_LOCAL_CAMERA_PHOTO, TYPE_LOCAL_CAMERA_VIDEO,
        TYPE_REMOTE_CAMERA_PHOTO, TYPE_REMOTE_CAMERA_VIDEO,
        TYPE_PHOTO, TYPE_VIDEO,
        TYPE_AUDIO
    }

    public final ItemType type;
    public final Uri uri;
    public final File localFile;
    public boolean selected;
    public boolean disabled;
    public boolean playing;

    public GalleryItem(ItemType type, Uri uri, String path) {
        this.selected = false;
        this.disabled = false;
        this.playing = false;

        this.type = type;
        this.uri = uri;
        // A path like "a.jpg" resolves to storageDir/gallery/a.jpg; a null path leaves localFile
        // null, which toString prints as null.
        this.localFile = path != null ? new File(MyApplication.storageDir, "gallery/" + path) : null;
    }

    @Override
    public String toString() {
        return "type: " + this.type + ", uri: " + this.uri + ", localFile: " + (this.localFile != null ? this.localFile.getAbsolutePath() : null);
    }
}
