/*
 * Stores one comment as a Realm object that can link to a ChallengeRecord, a PinRecord and a
 * PostRecord, and each setter keeps the matching parent's comment list in step. The three links
 * are independent: setting one leaves the other two as they are. None of the setters touches
 * commentableType or commentableId, which callers must keep consistent themselves.
 */
package com.alrivel.doweing.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind CommentItem: one comment (server Comment) on a challenge, a pin or a post.
 * Setting a parent link also puts the comment into that parent's comment list.
 */
public class CommentRecord extends RealmObject {
    /**
     * Primary key with no setter, fixed at construction.
     */
    @PrimaryKey
    private long id;
    private long userId;
    private String commentableType;
    private long commentableId;
    private String content;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;
    private ChallengeRecord challenge;
    private PinRecord point;
    private PostRecord post;

    public CommentRecord() {
    }

    /**
     * Leaves all three parent links null; attach them afterwards through the setters so the
     * parents' comment lists are updated too.
     */
    public CommentRecord(long id, long userId, String commentableType, long commentableId, String content,
                         long createdAt, long updatedAt, Long deletedAt) {
        this.id = id;
        this.userId = userId;
        this.commentableType = commentableType;
        this.commentableId = commentableId;
        this.content = content;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.deletedAt = deletedAt;
    }

    public long getId() { return id; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public String getCommentableType() { return commentableType; }
    public void setCommentableType(String commentableType) { this.commentableType = commentableType; }
    public long getCommentableId() { return commentableId; }
    public void setCommentableId(long commentableId) { this.commentableId = commentableId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public Long getDeletedAt() { return deletedAt; }
    public void setDeletedAt(Long deletedAt) { this.deletedAt = deletedAt; }

    public ChallengeRecord getChallenge() { return challenge; }

    /**
     * Returns early when the link is unchanged, so the comment keeps its place in the list.
     * Otherwise it leaves the old challenge's list, takes the new link, and is appended to the new
     * list unless already there; null only detaches it. Example: moving from challenge A to B
     * removes it from A's comments and adds it at the end of B's.
     */
    public void setChallenge(ChallengeRecord challenge) {
        if (this.challenge == challenge) return;
        if (this.challenge != null) this.challenge.getComments().remove(this);
        this.challenge = challenge;
        if (challenge != null && !challenge.getComments().contains(this)) challenge.getComments().add(this);
    }

    public PinRecord getPoint() { return point; }

    /**
     * Same steps as setChallenge, applied to the pin's comment list.
     */
    public void setPoint(PinRecord point) {
        if (this.point == point) return;
        if (this.point != null) this.point.getComments().remove(this);
        this.point = point;
        if (point != null && !point.getComments().contains(this)) point.getComments().add(this);
    }

    public PostRecord getPost() { return post; }

    /**
     * Same steps again, applied to the post's comment list.
     */
    public void setPost(PostRecord post) {
        if (this.post == post) return;
        if (this.post != null) this.post.getComments().remove(this);
        this.post = post;
        if (post != null && !post.getComments().contains(this)) post.getComments().add(this);
    }
}
