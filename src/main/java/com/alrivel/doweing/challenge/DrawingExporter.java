package com.alrivel.doweing.challenge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.api.model.Attachment;
import app.client.core.api.ApiClient;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.challenge.callback.GroupCallback;
import com.alrivel.doweing.db.ImageModel;
import com.alrivel.doweing.db.VideoRecord;
import com.alrivel.doweing.model.AudioRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Files of the app's media (drawings, photos, videos, voice):
 * <ul>
 * <li>import (importMedia and its other names): makes a media object for each local file, by its
 * kind: a picture (Certificate), a video (GroupMember) or an audio (AudioCache), in the order
 * given;</li>
 * <li>upload (uploadFile and its other names): sends one file to the server (POST /files),
 * reporting its progress in percent, and hands back the file as uploaded media, whose name
 * (getName) is the one the server gave it, for attaching it to a pin, chat, post or drawing.</li>
 * </ul>
 * The callbacks run on the main thread.
 */
public class DrawingExporter extends ApiBase {

    // ---- import ----------------------------------------------------------------------------

    public static void importMedia(final File[] files, final GroupCallback callback) {
        query(new Local<ArrayList<GroupMedia>>() {
            @Override
            ArrayList<GroupMedia> read() {
                ArrayList<GroupMedia> list = new ArrayList<>();
                for (File file : files) list.add(fromFile(file));
                return list;
            }
        }, new Done<ArrayList<GroupMedia>>() {
            @Override
            public void onDone(ApiError error, ArrayList<GroupMedia> list) {
                callback.onResult(error, list);
            }
        });
    }

    public static void importFiles(File[] files, GroupCallback callback) {
        importMedia(files, callback);
    }

    public static void importMediaFiles(File[] files, GroupCallback callback) {
        importMedia(files, callback);
    }

    public static void load(File[] files, GroupCallback callback) {
        importMedia(files, callback);
    }

    public static void loadMedia(File[] files, GroupCallback callback) {
        importMedia(files, callback);
    }

    public static void uploadMedia(File[] files, GroupCallback callback) {
        importMedia(files, callback);
    }

    // ---- upload ----------------------------------------------------------------------------

    public static void uploadFile(Context context, final File file, final FileCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        request("upload_files", new Call<GroupMedia>() {
            @Override
            GroupMedia run(String token) throws Failure, JSONException {
                String response = data(ApiClient.uploadFiles(token, new File[]{file},
                        new ApiClient.ProgressListener() {
                            @Override
                            public void onProgress(final int progress) {
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(progress);
                                    }
                                });
                            }
                        }));
                Attachment attachment = new Attachment(new JSONObject(response).getJSONObject("file1").toString());
                return uploaded(file, attachment.filename, attachment.url);
            }
        }, new Done<GroupMedia>() {
            @Override
            public void onDone(ApiError error, GroupMedia media) {
                callback.onResult(error, file, media);
            }
        });
    }

    public static void uploadFile(Context context, String path, FileCallback callback) {
        uploadFile(context, new File(path), callback);
    }

    public static void upload(Context context, File file, FileCallback callback) {
        uploadFile(context, file, callback);
    }

    public static void downloadFile(Context context, File file, FileCallback callback) {
        uploadFile(context, file, callback);
    }

    public static void download(Context context, String path, FileCallback callback) {
        uploadFile(context, path, callback);
    }

    public static void export(Context context, String path, FileCallback callback) {
        uploadFile(context, path, callback);
    }

    public static void exportFile(Context context, File file, FileCallback callback) {
        uploadFile(context, file, callback);
    }

    // ---- media objects for files -----------------------------------------------------------

    /** A local-only media object for the file (not stored until something links to it). */
    static GroupMedia fromFile(File file) {
        switch (GroupMedia.typeOf(file.getName())) {
            case VIDEO:
                return GroupMember.fromRealm(new VideoRecord(-1, null, file.getName(), null, file.lastModified(),
                        file.lastModified(), null, baseCode("file:" + file.getAbsolutePath()),
                        file.getAbsolutePath()));
            case AUDIO:
                return AudioCache.findByLocalFile(file);
            default:
                return Certificate.fromFile(file);
        }
    }

    /** The uploaded file as a media object: its server name and URL, and its local copy. */
    static GroupMedia uploaded(File file, String fileName, String url) {
        long time = file.lastModified();
        String baseCode = baseCode("url:" + url);
        switch (GroupMedia.typeOf(file.getName())) {
            case VIDEO:
                return GroupMember.fromRealm(new VideoRecord(-1, null, fileName, url, time, time, null, baseCode,
                        file.getAbsolutePath()));
            case AUDIO:
                return AudioCache.fromRealm(new AudioRecord(-1, null, fileName, url, file.length(), time, null,
                        baseCode, file.getAbsolutePath(), null));
            default:
                return Certificate.fromRecord(new ImageModel(-1, null, fileName, url, time, time, null, baseCode,
                        file.getAbsolutePath()));
        }
    }

    private static String baseCode(String key) {
        return Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
    }
}
