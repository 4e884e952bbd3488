package com.alrivel.doweing.challenge;

import com.alrivel.doweing.MyApplication;

import io.realm.RealmObject;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the media caches (pictures: Certificate, videos: GroupMember, audio: AudioCache). Each
 * is a file that may exist on the server (remote URL), on the device (local file) or both.
 */
public abstract class GroupMedia<T extends RealmObject> extends RealmBackedCache<T> {

    /** Kind of a media file, judged by its name's extension. */
    public enum MediaType {
        PICTURE, VIDEO, AUDIO, UNKNOWN
    }

    /** Where downloaded and recorded media files are kept, each under its base code. */
    static final File baseDir = new File(MyApplication.storagePath, "media");

    GroupMedia(boolean addTxTask, Class<T> realmClass, String primaryKeyName, Serializable primaryKeyValue, T record) {
        super(addTxTask, realmClass, primaryKeyName, primaryKeyValue, record);
    }

    /**
     * For example "a.JPG" is a PICTURE and "b.mp4" a VIDEO. A name with no known extension is
     * UNKNOWN.
     */
    public static MediaType typeOf(String fileName) {
        if (fileName == null) return MediaType.UNKNOWN;
        int dot = fileName.lastIndexOf('.');
        String ext = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH) : "";
        switch (ext) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return MediaType.PICTURE;
            case "mp4":
            case "3gp":
            case "mov":
            case "mkv":
            case "webm":
            case "avi":
                return MediaType.VIDEO;
            case "mp3":
            case "wav":
            case "m4a":
            case "aac":
            case "amr":
            case "ogg":
                return MediaType.AUDIO;
            default:
                return MediaType.UNKNOWN;
        }
    }

    public abstract long getId();

    public abstract long getFileSize();

    public abstract String getTitle();

    public abstract File getLocalFile();

    public abstract String getRemoteUrl();

    /** True while the file has no remote URL, i.e. it was never uploaded. */
    public abstract boolean isLocalOnly();

    public String getUrl() {
        return getRemoteUrl();
    }

    public String getName() {
        return getTitle();
    }

    public String getFileName() {
        return getName();
    }

    public String getCaption() {
        return getTitle();
    }

    /** The local file's absolute path, or null when there is no local file. */
    public String getPath() {
        File file = getLocalFile();
        return file != null ? file.getAbsolutePath() : null;
    }

    public String getFilePath() {
        return getPath();
    }

    /** Media without a server time is dated by its local file (0 when there is none). */
    public long getCreatedTime() {
        File file = getLocalFile();
        return file != null ? file.lastModified() : 0;
    }

    public long getTime() {
        return getCreatedTime();
    }

    public Date getCreatedAt() {
        return new Date(getCreatedTime());
    }
}
