package com.alrivel.doweing.data;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GroupMedia;

import java.io.File;

/**
 * The group map's names for the server callbacks it implements in its own classes. Each is the
 * challenge.callback type of that name, with the method name this screen uses.
 */
public class Callbacks {

    /** An upload (see challenge.callback.FileCallback); implementations override onFileReady. */
    public interface FileCallback extends com.alrivel.doweing.challenge.callback.FileCallback {
        @Override
        default void onUploadComplete(ApiError error, File file, GroupMedia media) {
            onFileReady(error, file, media);
        }

        default void onFileReady(ApiError error, File file, GroupMedia media) {
        }
    }

    /**
     * A drawing made in a group (see challenge.callback.ResultCallback); implementations override
     * onDrawingCreated.
     */
    public interface ResultCallback<G> extends com.alrivel.doweing.challenge.callback.ResultCallback<G> {
        @Override
        default void onResult(ApiError error, G group, Drawing drawing) {
            onDrawingCreated(error, group, drawing);
        }

        default void onDrawingCreated(ApiError error, G group, Drawing drawing) {
        }
    }

    /** A chat sent to a group (see challenge.callback.MediaCallback). */
    public interface MediaCallback<G> extends com.alrivel.doweing.challenge.callback.MediaCallback<G> {
    }
}
