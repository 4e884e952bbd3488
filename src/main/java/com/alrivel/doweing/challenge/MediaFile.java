package com.alrivel.doweing.challenge;

import com.alrivel.doweing.db.ImageModel;
import com.alrivel.doweing.db.PinRecord;

import java.io.File;

/**
 * An image over one ImageModel: a server picture of a pin (id, pointId) or an image known only
 * by its URL or its local file (id -1). Every image object is made as a Certificate.
 */
public abstract class MediaFile extends GroupMedia<ImageModel> {
    private long id;
    private Long pointId;
    private String fileName;
    private String url;
    private String localPath;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;
    private Long pointRef;

    /**
     * Images with id -1 are not registered for storing when made; they are stored when a record
     * links to them inside a write.
     */
    MediaFile(ImageModel record) {
        super(record.getId() != -1, ImageModel.class, "baseCode", record.getBaseCode(), record);
    }

    public static MediaFile fromRealm(ImageModel record) {
        return Certificate.fromRecord(record);
    }

    public static MediaFile fromUrl(String url) {
        return Certificate.fromUrl(url);
    }

    @Override
    void bindFields(ImageModel record, Object[] args) {
        id = record.getId();
        pointId = record.getPointId();
        fileName = record.getFileName();
        url = record.getUrl();
        localPath = record.getLocalPath();
        createdAt = record.getCreatedAt();
        updatedAt = record.getUpdatedAt();
        deletedAt = record.getDeletedAt();
        PinRecord point = record.getPoint();
        pointRef = point != null ? point.getId() : null;
    }

    Long getPointRef() {
        return pointRef;
    }

    long getUpdatedAt() {
        return updatedAt;
    }

    Long getDeletedAt() {
        return deletedAt;
    }

    @Override
    public long getId() {
        return id;
    }

    public Long getPointId() {
        return pointId;
    }

    /** The file name; for an image known by URL or file only, the last part of it. */
    @Override
    public String getTitle() {
        if (fileName != null) return fileName;
        String path = url != null ? url : localPath;
        return path != null ? path.substring(path.lastIndexOf('/') + 1) : null;
    }

    /** The size of the local copy, 0 while there is none. */
    @Override
    public long getFileSize() {
        File file = getLocalFile();
        return file != null && file.exists() ? file.length() : 0;
    }

    /** Where the image is, or is to be, kept on the device. */
    @Override
    public File getLocalFile() {
        return localPath != null ? new File(localPath) : null;
    }

    @Override
    public String getRemoteUrl() {
        return url;
    }

    @Override
    public boolean isLocalOnly() {
        return url == null;
    }

    @Override
    public long getCreatedTime() {
        return createdAt != 0 ? createdAt : super.getCreatedTime();
    }

    @Override
    public String toString() {
        return "image[id: " + id + ", url: " + url + ", localPath: " + localPath + "]";
    }
}
