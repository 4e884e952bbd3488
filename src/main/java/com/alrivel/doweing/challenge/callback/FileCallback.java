package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.GroupMedia;
import java.io.File;

/**
 * Follows the upload of one file: its progress in percent, then a null error, the file and the
 * uploaded media, or an error. Implementations override one of onResult, onComplete, onUploaded
 * and onUploadComplete.
 */
public interface FileCallback {
    default void onProgress(int progress) {
    }

    default void onResult(ApiError error, File file, GroupMedia media) {
        onComplete(error, file, media);
    }

    default void onComplete(ApiError error, File file, GroupMedia media) {
        onUploaded(error, file, media);
    }

    default void onUploaded(ApiError error, File file, GroupMedia media) {
        onUploadComplete(error, file, media);
    }

    default void onUploadComplete(ApiError error, File file, GroupMedia media) {
    }
}
