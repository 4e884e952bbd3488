/*
 * Stores one route in the Realm database under its numeric id, with its points kept as a single
 * text value rather than as linked records. The constructor fills every field, and every field
 * except id has a setter. Nothing here parses or checks the coordinates text, so changing any
 * point means writing the whole string again.
 */
package com.alrivel.doweing.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind Route (server Route). The coordinates are kept as the JSON text the server
 * takes and sends ([{"lat":..,"lng":..},...]).
 */
public class RouteRecord extends RealmObject {
    @PrimaryKey
    private long id;
    private long userId;
    private long groupId;
    /**
     * Boxed like deletedAt so the value can be absent.
     */
    private Long parentId;
    private String title;
    private String description;
    /**
     * An Integer rather than a long, and nullable, so a route can have no tracking duration; it is
     * separate from the duration fields of GroupRecord.
     */
    private Integer trackingDuration;
    /**
     * Stored as text exactly as given; no format is checked here.
     */
    private String color;
    /**
     * Kept verbatim. A malformed string is stored unchanged and only fails where it is parsed.
     */
    private String coordinates;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;

    public RouteRecord() {
    }

    public RouteRecord(long id, long userId, long groupId, Long parentId, String title, String description,
                       Integer trackingDuration, String color, String coordinates, long createdAt, long updatedAt,
                       Long deletedAt) {
        this.id = id;
        this.userId = userId;
        this.groupId = groupId;
        this.parentId = parentId;
        this.title = title;
        this.description = description;
        this.trackingDuration = trackingDuration;
        this.color = color;
        this.coordinates = coordinates;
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
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Integer getTrackingDuration() { return trackingDuration; }
    public void setTrackingDuration(Integer trackingDuration) { this.trackingDuration = trackingDuration; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getCoordinates() { return coordinates; }
    public void setCoordinates(String coordinates) { this.coordinates = coordinates; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public Long getDeletedAt() { return deletedAt; }
    public void setDeletedAt(Long deletedAt) { this.deletedAt = deletedAt; }
}
