/*
 * Stores one map pin in the Realm database under its numeric id, with its latitude and longitude,
 * free-form params text and deletion time. The constructor fills every scalar field; the four
 * child lists start empty and this class only reads them. Children such as ImageModel and
 * VideoRecord move themselves between pins' lists when their point changes: they remove themselves
 * from the old pin first, then append to the new pin unless they are already present.
 */
package com.alrivel.doweing.db;

import com.alrivel.doweing.model.AudioRecord;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind Pin: one map point of a group (server Point2), with its pictures, audios,
 * videos and comments. The four lists are filled by the children's own setPoint/setEvent.
 */
public class PinRecord extends RealmObject {
    /**
     * id has no setter, whereas userId and groupId can be changed after creation.
     */
    @PrimaryKey
    private long id;
    private long userId;
    private long groupId;
    /**
     * Boxed, like deletedAt, so the field can be empty. Latitude and longitude are primitives and
     * stay 0 in a record made with the empty constructor.
     */
    private Long parentId;
    private String type;
    private String title;
    private String description;
    private String emoji;
    private double latitude;
    private double longitude;
    private String params;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;
    /**
     * Lists are created at declaration so an unsaved pin returns empty lists rather than null.
     */
    private RealmList<ImageModel> pictures = new RealmList<>();
    /**
     * Holds AudioRecord from the model package, unlike the other three lists, whose element types
     * are in this package.
     */
    private RealmList<AudioRecord> audios = new RealmList<>();
    private RealmList<VideoRecord> videos = new RealmList<>();
    private RealmList<CommentRecord> comments = new RealmList<>();

    public PinRecord() {
    }

    public PinRecord(long id, long userId, long groupId, Long parentId, String type, String title, String description,
                     String emoji, double latitude, double longitude, String params, long createdAt, long updatedAt,
                     Long deletedAt) {
        this.id = id;
        this.userId = userId;
        this.groupId = groupId;
        this.parentId = parentId;
        this.type = type;
        this.title = title;
        this.description = description;
        this.emoji = emoji;
        this.latitude = latitude;
        this.longitude = longitude;
        this.params = params;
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
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getEmoji() { return emoji; }
    public void setEmoji(String emoji) { this.emoji = emoji; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getParams() { return params; }
    public void setParams(String params) { this.params = params; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public Long getDeletedAt() { return deletedAt; }
    public void setDeletedAt(Long deletedAt) { this.deletedAt = deletedAt; }
    /**
     * Each list getter returns the stored list, so the children's setPoint calls and any other
     * caller edit it in place.
     */
    public RealmList<ImageModel> getPictures() { return pictures; }
    public RealmList<AudioRecord> getAudios() { return audios; }
    public RealmList<VideoRecord> getVideos() { return videos; }
    public RealmList<CommentRecord> getComments() { return comments; }
}
