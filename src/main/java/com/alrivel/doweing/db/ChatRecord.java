/*
 * Stores one group chat message as a Realm object, with every field set by the full constructor
 * and all but id changeable through setters. type, resourceType and sendResult are plain strings,
 * so any conversion to or from typed values happens in the code that reads or writes them.
 */
package com.alrivel.doweing.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind Chat (server Message2, or a message written here and not yet confirmed by
 * the server, which has a negative id). sendResult holds the name of the last ChatSendResult, or
 * null while the message is still being sent.
 */
public class ChatRecord extends RealmObject {
    /**
     * Primary key with no setter: a record keeps the id it was built with, so moving a message
     * from a negative local id to a server id takes a separate record.
     */
    @PrimaryKey
    private long id;
    private long userId;
    private long groupId;
    /**
     * Primitive, so it defaults to false unless the constructor or setAnnouncement sets it.
     */
    private boolean announcement;
    private String type;
    private String content;
    private String resourceType;
    /**
     * Nullable Long, unlike the primitive ids above, so a message may have no linked resource;
     * callers that unbox it must check for null first.
     */
    private Long resourceId;
    private String url;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;
    private String sendResult;

    /**
     * Public no-argument constructor that Realm needs; id starts at 0 and every String and Long
     * field at null.
     */
    public ChatRecord() {
    }

    /**
     * Sets every stored field in declaration order, so a new field needs a matching parameter here
     * for records built this way to carry it.
     */
    public ChatRecord(long id, long userId, long groupId, boolean announcement, String type, String content,
                      String resourceType, Long resourceId, String url, long createdAt, long updatedAt,
                      Long deletedAt, String sendResult) {
        this.id = id;
        this.userId = userId;
        this.groupId = groupId;
        this.announcement = announcement;
        this.type = type;
        this.content = content;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.url = url;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.deletedAt = deletedAt;
        this.sendResult = sendResult;
    }

    public long getId() { return id; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public long getGroupId() { return groupId; }
    public void setGroupId(long groupId) { this.groupId = groupId; }
    public boolean isAnnouncement() { return announcement; }
    public void setAnnouncement(boolean announcement) { this.announcement = announcement; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getResourceType() { return resourceType; }
    public void setResourceType(String resourceType) { this.resourceType = resourceType; }
    public Long getResourceId() { return resourceId; }
    public void setResourceId(Long resourceId) { this.resourceId = resourceId; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public Long getDeletedAt() { return deletedAt; }
    public void setDeletedAt(Long deletedAt) { this.deletedAt = deletedAt; }
    public String getSendResult() { return sendResult; }
    public void setSendResult(String sendResult) { this.sendResult = sendResult; }
}
