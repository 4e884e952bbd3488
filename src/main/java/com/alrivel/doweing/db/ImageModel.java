package com.alrivel.doweing.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind MediaFile / Certificate: one image, either a server picture (id, pointId)
 * or an image known only by its URL or by a local file (id -1). Keyed by baseCode, as AudioRecord.
 */
public class ImageModel extends RealmObject {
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

    public ImageModel() {
    }

    public ImageModel(long id, Long pointId, String fileName, String url, long createdAt, long updatedAt,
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

    /**
     * Also keeps the pin's picture list in step: the picture leaves the old pin's list and joins
     * the new one's.
     */
    public void setPoint(PinRecord point) {
        if (this.point == point) return;
        if (this.point != null) this.point.getPictures().remove(this);
        this.point = point;
        if (point != null && !point.getPictures().contains(this)) point.getPictures().add(this);
    }

    /** Marks the record written, with no field changed, so its cache is rebound. */
    public void touch() {
    }
}
