package com.alrivel.doweing.challenge.callback;

/**
 * Another name for GroupCallback: media made from local files.
 */
public interface UploadCallback extends GroupCallback {
}
