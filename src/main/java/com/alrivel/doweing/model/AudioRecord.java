package com.alrivel.doweing.model;

import com.alrivel.doweing.db.PinRecord;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind AudioCache (server Audio, or a local recording with id -1). Keyed by
 * baseCode; the remote URL is stored in the field "url", which is what AudioCache queries.
 */
public class AudioRecord extends RealmObject {
    @PrimaryKey
    private String baseCode;
    private long id;
    private Long pointId;
    private String title;
    private String url;
    private long fileSize;
    private long lastModified;
    private Long bundleId;
    private String localPath;
    private long duration;
    private PinRecord event;

    public AudioRecord() {
    }

    public AudioRecord(long id, Long pointId, String title, String remoteUrl, long fileSize, long lastModified,
                       Long bundleId, String baseCode, String localPath, PinRecord event) {
        this.id = id;
        this.pointId = pointId;
        this.title = title;
        this.url = remoteUrl;
        this.fileSize = fileSize;
        this.lastModified = lastModified;
        this.bundleId = bundleId;
        this.baseCode = baseCode;
        this.localPath = localPath;
        this.event = event;
    }

    public String getBaseCode() { return baseCode; }
    public long getId() { return id; }
    public Long getPointId() { return pointId; }
    public void setPointId(Long pointId) { this.pointId = pointId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getRemoteUrl() { return url; }
    public void setRemoteUrl(String remoteUrl) { this.url = remoteUrl; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public long getLastModified() { return lastModified; }
    public void setLastModified(long lastModified) { this.lastModified = lastModified; }
    public Long getBundleId() { return bundleId; }
    public void setBundleId(Long bundleId) { this.bundleId = bundleId; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    public long getDuration() { return duration; }

    public PinRecord getEvent() { return event; }

    /** Also moves the audio from the old pin's audio list to the new one's. */
    public void setEvent(PinRecord event) {
        if (this.event == event) return;
        if (this.event != null) this.event.getAudios().remove(this);
        this.event = event;
        if (event != null && !event.getAudios().contains(this)) event.getAudios().add(this);
    }

    /** Marks the record written, with no field changed, so its cache is rebound. */
    public void touch() {
    }
}
