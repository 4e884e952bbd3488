/*
 * Caches one stored video of a pin and keeps it in step with the server. Instances come from
 * findById, from fromUrl for a bare URL, or from create, which builds an unstored record from a
 * server Video and then calls updateFrom. updateFrom compares the server values against the fields
 * that bindFields copied from the record, and queues transaction tasks only for what differs. The
 * getters read those bound copies rather than the record, and fall back to the local file where
 * server data is missing.
 */
package com.alrivel.doweing.challenge;

import android.util.Base64;

import app.api.model.Video;

import com.alrivel.doweing.db.PinRecord;
import com.alrivel.doweing.db.VideoRecord;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

/**
 * Cache over one VideoRecord: a video of a pin (server Video). Despite its name it is a media
 * item, like Certificate for pictures and AudioCache for audio.
 */
public class GroupMember extends GroupMedia<VideoRecord> {
    private long id;
    private Long pointId;
    private String fileName;
    private String url;
    private String localPath;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;
    private Long pointRef;

    GroupMember(VideoRecord record) {
        // The primary key is the base code, not the id. addTxTask is false only when the id is -1,
        // which is the id fromUrl gives a URL it cannot find stored.
        super(record.getId() != -1, VideoRecord.class, "baseCode", record.getBaseCode(), record);
    }

    static GroupMember fromRealm(VideoRecord record) {
        return new GroupMember(record);
    }

    /**
     * Returns null when no video has this id.
     */
    public static GroupMember findById(long id) {
        RealmQuery<VideoRecord> query = AppCleaner.getRealm().where(VideoRecord.class);
        query.equalTo("id", Long.valueOf(id));
        VideoRecord record = query.findFirst();
        return record != null ? fromRealm(record) : null;
    }

    /**
     * Builds the video from the server object, keyed by Base64 of "video:&lt;id&gt;" as AudioCache
     * does, then runs updateFrom, which links it to its pin.
     */
    public static GroupMember create(Video video, Pin pin) {
        if (video == null) throw new IllegalArgumentException("video == null");
        // The same video id always gives the same code, so a repeat create reaches the same record
        // key and the same file under baseDir.
        String baseCode = Base64.encodeToString(("video:" + video.id).getBytes(), Base64.NO_WRAP);
        GroupMember res = fromRealm(new VideoRecord(video.id, video.pointId, video.filename, video.url,
                video.createdAt, video.updatedAt, video.deletedAt, baseCode, new File(baseDir, baseCode).toString()));
        res.updateFrom(video, pin);
        return res;
    }

    /**
     * The stored video with this URL, or a new URL-only one (id -1, not stored). Safe on any
     * thread.
     */
    static GroupMember fromUrl(String url) {
        RealmQuery<VideoRecord> query = AppCleaner.getRealm().where(VideoRecord.class);
        query.equalTo("url", url);
        VideoRecord record = query.findFirst();
        if (record == null) {
            // The "url:" prefix keeps codes made from a URL apart from the "video:" codes made
            // from an id, even when the text after the prefix matches.
            String baseCode = Base64.encodeToString(("url:" + url).getBytes(), Base64.NO_WRAP);
            record = new VideoRecord(-1, null, null, url, 0, 0, null, baseCode, new File(baseDir, baseCode).toString());
        }
        return fromRealm(record);
    }

    @Override
    void bindFields(VideoRecord record, Object[] args) {
        id = record.getId();
        pointId = record.getPointId();
        fileName = record.getFileName();
        url = record.getUrl();
        localPath = record.getLocalPath();
        createdAt = record.getCreatedAt();
        updatedAt = record.getUpdatedAt();
        deletedAt = record.getDeletedAt();
        // pointRef is the pin the record actually links to, which can differ from the stored
        // pointId; updateFrom compares against it.
        PinRecord point = record.getPoint();
        pointRef = point != null ? point.getId() : null;
    }

    /**
     * Queues the video's fields when any differs from the bound values, and the link to its pin
     * (the given one, else the pin with the video's pointId). Returns whether anything was queued.
     */
    boolean updateFrom(final Video video, final Pin pin) {
        if (video == null) throw new IllegalArgumentException("video == null");
        boolean changed = false;
        // A single task rewrites all seven fields as soon as any one differs. Including id lets an
        // id -1 record take its server id.
        if (id != video.id || !Objects.equals(pointId, video.pointId) || !Objects.equals(fileName, video.filename)
                || !Objects.equals(url, video.url) || createdAt != video.createdAt || updatedAt != video.updatedAt
                || !Objects.equals(deletedAt, video.deletedAt)) {
            addTransactionTask(new RealmTransaction<VideoRecord>() {
                @Override
                public void execute(Realm realm, VideoRecord record) {
                    record.setId(video.id);
                    record.setPointId(video.pointId);
                    record.setFileName(video.filename);
                    record.setUrl(video.url);
                    record.setCreatedAt(video.createdAt);
                    record.setUpdatedAt(video.updatedAt);
                    record.setDeletedAt(video.deletedAt);
                }
            });
            changed = true;
        }
        // The expected link is the given pin's id, or else video.pointId. For example, with
        // pointRef 5, no pin and pointId 7, the video is relinked to Pin.findById(7). If that pin
        // is not stored, the link becomes null.
        if (!Objects.equals(pointRef, pin != null ? pin.getId() : video.pointId)) {
            // The pin is looked up now, outside the transaction. Only its realm object is resolved
            // inside, against the transaction's realm.
            final Pin target = pin != null ? pin : Pin.findById(video.pointId);
            addTransactionTask(new RealmTransaction<VideoRecord>() {
                @Override
                public void execute(Realm realm, VideoRecord record) {
                    record.setPoint(target != null ? target.getRealmObject(realm) : null);
                }
            });
            changed = true;
        }
        return changed;
    }

    /**
     * This only queues a touch of the record and reports true; it checks nothing.
     */
    public boolean commit() {
        addTransactionTask(new RealmTransaction<VideoRecord>() {
            @Override
            public void execute(Realm realm, VideoRecord record) {
                record.touch();
            }
        });
        return true;
    }

    @Override
    public long getId() {
        return id;
    }

    public Long getPointId() {
        return pointId;
    }

    @Override
    public String getTitle() {
        if (fileName != null) return fileName;
        // With no file name, the title is the text after the last slash, so "a/b/clip.mp4" gives
        // "clip.mp4". A path with no slash is returned whole, because lastIndexOf gives -1 and the
        // substring starts at 0.
        String path = url != null ? url : localPath;
        return path != null ? path.substring(path.lastIndexOf('/') + 1) : null;
    }

    @Override
    public long getFileSize() {
        File file = getLocalFile();
        // The size is 0 both when there is no local path and when the file has not been written
        // yet.
        return file != null && file.exists() ? file.length() : 0;
    }

    @Override
    public File getLocalFile() {
        return localPath != null ? new File(localPath) : null;
    }

    /** Whether the video has been saved on the device. */
    public boolean hasLocalFile() {
        File file = getLocalFile();
        return file != null && file.exists();
    }

    @Override
    public String getRemoteUrl() {
        return url;
    }

    public String getDownloadUrl() {
        return getRemoteUrl();
    }

    @Override
    public boolean isLocalOnly() {
        return url == null;
    }

    @Override
    public long getCreatedTime() {
        // A server createdAt of 0 counts as missing, so the local file's modification time is used
        // instead.
        return createdAt != 0 ? createdAt : super.getCreatedTime();
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "video[id: %d, pointId: %d, url: %s]", getId(), getPointId(), getRemoteUrl());
    }
}
