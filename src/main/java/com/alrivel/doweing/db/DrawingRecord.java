/*
 * Stores one map drawing as a Realm object: owner and group ids, an optional parent id, the image
 * URL, and three corner points held as separate latitude and longitude doubles. After construction
 * the corners change only together through setCorners, so a drawing is not left with some corners
 * updated and others stale.
 */
package com.alrivel.doweing.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind Drawing (server MapImage): the overlay image's URL and its three corners
 * (top left, top right, bottom left).
 */
public class DrawingRecord extends RealmObject {
    @PrimaryKey
    private long id;
    private long userId;
    private long groupId;
    /**
     * Nullable, unlike userId and groupId, so a drawing may have no parent.
     */
    private Long parentId;
    private String url;
    /**
     * Each corner is two fields, latitude before longitude, in the same order as the constructor
     * and setCorners parameters; swapping a pair moves the point.
     */
    private double topLeftLat;
    private double topLeftLng;
    private double topRightLat;
    private double topRightLng;
    private double bottomLeftLat;
    private double bottomLeftLng;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;

    /**
     * Public no-argument constructor for Realm; the corners start at 0.0 and parentId and
     * deletedAt at null.
     */
    public DrawingRecord() {
    }

    /**
     * Corner arguments run top left, top right, bottom left, each latitude before longitude; for
     * example (10.0, 20.0, 10.0, 20.5, 9.5, 20.0) gives a top edge along latitude 10 and a left
     * edge along longitude 20.
     */
    public DrawingRecord(long id, long userId, long groupId, Long parentId, String url,
                         double topLeftLat, double topLeftLng, double topRightLat, double topRightLng,
                         double bottomLeftLat, double bottomLeftLng, long createdAt, long updatedAt, Long deletedAt) {
        this.id = id;
        this.userId = userId;
        this.groupId = groupId;
        this.parentId = parentId;
        this.url = url;
        this.topLeftLat = topLeftLat;
        this.topLeftLng = topLeftLng;
        this.topRightLat = topRightLat;
        this.topRightLng = topRightLng;
        this.bottomLeftLat = bottomLeftLat;
        this.bottomLeftLng = bottomLeftLng;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.deletedAt = deletedAt;
    }

    public long getId() { return id; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public long getGroupId() { return groupId; }
    public void setGroupId(long groupId) { this.groupId = groupId; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public double getTopLeftLat() { return topLeftLat; }
    public double getTopLeftLng() { return topLeftLng; }
    public double getTopRightLat() { return topRightLat; }
    public double getTopRightLng() { return topRightLng; }
    public double getBottomLeftLat() { return bottomLeftLat; }
    public double getBottomLeftLng() { return bottomLeftLng; }

    /**
     * Writes all six corner fields in one call, in the constructor's order, with no range check on
     * latitude or longitude.
     */
    public void setCorners(double topLeftLat, double topLeftLng, double topRightLat, double topRightLng,
                           double bottomLeftLat, double bottomLeftLng) {
        this.topLeftLat = topLeftLat;
        this.topLeftLng = topLeftLng;
        this.topRightLat = topRightLat;
        this.topRightLng = topRightLng;
        this.bottomLeftLat = bottomLeftLat;
        this.bottomLeftLng = bottomLeftLng;
    }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public Long getDeletedAt() { return deletedAt; }
    public void setDeletedAt(Long deletedAt) { this.deletedAt = deletedAt; }
}
