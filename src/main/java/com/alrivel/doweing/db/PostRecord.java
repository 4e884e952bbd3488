/*
 * Stores one group post in the Realm database under its numeric id. The constructor fills the
 * scalar fields; cover starts null and the comments list starts empty. Unlike ImageModel.setPoint,
 * setCover only sets the link and adds the image to no list.
 */
package com.alrivel.doweing.db;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind GroupPost (server Post2): a group post, its content text, cover image and
 * comments (filled by CommentRecord.setPost).
 */
public class PostRecord extends RealmObject {
    /**
     * id has no setter, so the constructor fixes a post's key.
     */
    @PrimaryKey
    private long id;
    private long userId;
    private long groupId;
    private String title;
    private String content;
    private String urlPrefix;
    /**
     * A plain link: the same ImageModel can be the cover of several posts and can also sit in a
     * pin's picture list.
     */
    private ImageModel cover;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;
    /**
     * Created at declaration so an unsaved post returns an empty list; the getter returns this
     * list itself.
     */
    private RealmList<CommentRecord> comments = new RealmList<>();

    public PostRecord() {
    }

    public PostRecord(long id, long userId, long groupId, String title, String content, String urlPrefix,
                      long createdAt, long updatedAt, Long deletedAt) {
        this.id = id;
        this.userId = userId;
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.urlPrefix = urlPrefix;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.deletedAt = deletedAt;
    }

    public long getId() { return id; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public long getGroupId() { return groupId; }
    public void setGroupId(long groupId) { this.groupId = groupId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getUrlPrefix() { return urlPrefix; }
    public void setUrlPrefix(String urlPrefix) { this.urlPrefix = urlPrefix; }
    public ImageModel getCover() { return cover; }
    public void setCover(ImageModel cover) { this.cover = cover; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public Long getDeletedAt() { return deletedAt; }
    public void setDeletedAt(Long deletedAt) { this.deletedAt = deletedAt; }
    public RealmList<CommentRecord> getComments() { return comments; }
}
