package com.alrivel.doweing.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind GroupMember: one video of a pin (server Video). Keyed by baseCode, as
 * AudioRecord, so a video known only by its local file (id -1) has a key too.
 */
public class VideoRecord extends RealmObject {
    @PrimaryKey
    private String baseCode;
    private long id;
    private Long pointId;
    private String fileName;
    private String url;
    private String localPath;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;
    private PinRecord point;

    public VideoRecord() {
    }

    public VideoRecord(long id, Long pointId, String fileName, String url, long createdAt, long updatedAt,
                       Long deletedAt, String baseCode, String localPath) {
        this.id = id;
        this.pointId = pointId;
        this.fileName = fileName;
        this.url = url;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.deletedAt = deletedAt;
        this.baseCode = baseCode;
        this.localPath = localPath;
    }

    public String getBaseCode() { return baseCode; }
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public Long getPointId() { return pointId; }
    public void setPointId(Long pointId) { this.pointId = pointId; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public Long getDeletedAt() { return deletedAt; }
    public void setDeletedAt(Long deletedAt) { this.deletedAt = deletedAt; }

    public PinRecord getPoint() { return point; }

    /** Also moves the video from the old pin's video list to the new one's. */
    public void setPoint(PinRecord point) {
        if (this.point == point) return;
        if (this.point != null) this.point.getVideos().remove(this);
        this.point = point;
        if (point != null && !point.getVideos().contains(this)) point.getVideos().add(this);
    }

    /** Marks the record written, with no field changed, so its cache is rebound. */
    public void touch() {
    }
}
