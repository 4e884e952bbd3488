/*
 * Forwards each call unchanged to DrawingExporter and keeps no state of its own, so callbacks
 * arrive however DrawingExporter delivers them.
 */
package com.alrivel.doweing.challenge;

import android.content.Context;

import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.challenge.callback.GroupCallback;

import java.io.File;

/**
 * The chat's name for DrawingExporter's import (upload) and upload (uploadFile).
 */
public class MediaUploader {

    public static void upload(File[] files, GroupCallback callback) {
        DrawingExporter.importMedia(files, callback);
    }

    public static void uploadFile(Context context, String path, FileCallback callback) {
        DrawingExporter.uploadFile(context, path, callback);
    }
}
