package com.alrivel.doweing.fragment.group.listener;

/**
 * Receives the keyword a user typed in the media panel's keyword search (LocationSearchPopup).
 * The channel map listens under onSearch, the other screens under onMediaUploaded.
 */
public interface MediaUploadListener {

    default void onSearch(String keyword) {
        onMediaUploaded(keyword);
    }

    default void onMediaUploaded(String keyword) {
    }
}
