package com.alrivel.doweing.challenge;

import app.api.model.Comment;

import com.alrivel.doweing.db.ChallengeRecord;
import com.alrivel.doweing.db.CommentRecord;
import com.alrivel.doweing.db.PinRecord;
import com.alrivel.doweing.db.PostRecord;

import io.realm.Realm;
import io.realm.RealmQuery;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Objects;

/**
 * Cache over one CommentRecord: a comment (server Comment) on a pin, a post or a challenge. A
 * comment whose content is a JSON object with "check_in" is a CheckInComment, one with "system"
 * a SystemComment (written by the server, not by a member).
 */
public class CommentItem extends RealmBackedCache<CommentRecord> implements CommentItemInfo {
    private long id;
    private Long userId;
    private ItemCategory category;
    private Long targetId;
    private String content;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;
    private Long challengeRef;
    private Long pointRef;
    private Long postRef;

    CommentItem(CommentRecord record) {
        super(CommentRecord.class, "id", record.getId(), record);
    }

    /** The content as a JSON object, or null when it is plain text. */
    static JSONObject contentJson(String content) {
        if (content == null || !content.trim().startsWith("{")) return null;
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Makes the class that matches the comment's content. */
    static CommentItem fromRealm(CommentRecord record) {
        JSONObject json = contentJson(record.getContent());
        if (json != null && json.has(CheckInComment.KEY)) return new CheckInComment(record);
        if (json != null && json.has(SystemComment.KEY)) return new SystemComment(record);
        return new CommentItem(record);
    }

    /**
     * Returns null when no comment has this id.
     */
    public static CommentItem findById(long id) {
        RealmQuery<CommentRecord> query = AppCleaner.getRealm().where(CommentRecord.class);
        query.equalTo("id", Long.valueOf(id));
        CommentRecord record = query.findFirst();
        return record != null ? fromRealm(record) : null;
    }

    /**
     * Builds the comment from the server object, then runs updateFrom, which links it to what it
     * comments on: the given pin or post (target) or challenge, else the one its commentable type
     * and id name.
     */
    public static CommentItem create(Comment comment, RealmBackedCache<?> target, Challenge challenge) {
        if (comment == null) throw new IllegalArgumentException("comment == null");
        CommentItem res = fromRealm(new CommentRecord(comment.id, comment.userId, comment.commentableType,
                comment.commentableId, comment.content, comment.createdAt, comment.updatedAt, comment.deletedAt));
        res.updateFrom(comment, target, challenge);
        return res;
    }

    @Override
    void bindFields(CommentRecord record, Object[] args) {
        id = record.getId();
        userId = record.getUserId();
        category = ItemCategory.fromValue(record.getCommentableType());
        targetId = record.getCommentableId();
        content = record.getContent();
        createdAt = record.getCreatedAt();
        updatedAt = record.getUpdatedAt();
        deletedAt = record.getDeletedAt();
        ChallengeRecord challenge = record.getChallenge();
        challengeRef = challenge != null ? challenge.getId() : null;
        PinRecord point = record.getPoint();
        pointRef = point != null ? point.getId() : null;
        PostRecord post = record.getPost();
        postRef = post != null ? post.getId() : null;
    }

    /**
     * Queues the comment's fields when any differs from the bound values, and the link to what
     * it comments on. Returns whether anything was queued.
     */
    boolean updateFrom(final Comment comment, RealmBackedCache<?> target, Challenge challenge) {
        if (comment == null) throw new IllegalArgumentException("comment == null");
        boolean changed = false;
        if (!Objects.equals(userId, comment.userId) || category != ItemCategory.fromValue(comment.commentableType)
                || !Objects.equals(targetId, comment.commentableId) || !Objects.equals(content, comment.content)
                || createdAt != comment.createdAt || updatedAt != comment.updatedAt
                || !Objects.equals(deletedAt, comment.deletedAt)) {
            addTransactionTask(new RealmTransaction<CommentRecord>() {
                @Override
                public void execute(Realm realm, CommentRecord record) {
                    record.setUserId(comment.userId);
                    record.setCommentableType(comment.commentableType);
                    record.setCommentableId(comment.commentableId);
                    record.setContent(comment.content);
                    record.setCreatedAt(comment.createdAt);
                    record.setUpdatedAt(comment.updatedAt);
                    record.setDeletedAt(comment.deletedAt);
                }
            });
            changed = true;
        }
        ItemCategory newCategory = ItemCategory.fromValue(comment.commentableType);
        if (challenge != null || newCategory == ItemCategory.CHALLENGE) {
            final Challenge parent = challenge != null ? challenge : Challenge.findById(comment.commentableId);
            if (!Objects.equals(challengeRef, parent != null ? parent.getId() : null)) {
                addTransactionTask(new RealmTransaction<CommentRecord>() {
                    @Override
                    public void execute(Realm realm, CommentRecord record) {
                        record.setChallenge(parent != null ? parent.getRealmObject(realm) : null);
                    }
                });
                changed = true;
            }
        } else if (target instanceof Pin || newCategory == ItemCategory.POINT) {
            final Pin parent = target instanceof Pin ? (Pin) target : Pin.findById(comment.commentableId);
            if (!Objects.equals(pointRef, parent != null ? parent.getId() : null)) {
                addTransactionTask(new RealmTransaction<CommentRecord>() {
                    @Override
                    public void execute(Realm realm, CommentRecord record) {
                        record.setPoint(parent != null ? parent.getRealmObject(realm) : null);
                    }
                });
                changed = true;
            }
        } else if (target instanceof GroupPost || newCategory == ItemCategory.POST) {
            final GroupPost parent = target instanceof GroupPost ? (GroupPost) target : GroupPost.findById(comment.commentableId);
            if (!Objects.equals(postRef, parent != null ? parent.getId() : null)) {
                addTransactionTask(new RealmTransaction<CommentRecord>() {
                    @Override
                    public void execute(Realm realm, CommentRecord record) {
                        record.setPost(parent != null ? parent.getRealmObject(realm) : null);
                    }
                });
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Queues deleting the stored comment. Always returns true.
     */
    public boolean delete() {
        addTransactionTask(new RealmTransaction<CommentRecord>() {
            @Override
            public void execute(Realm realm, CommentRecord record) {
                record.deleteFromRealm();
            }
        });
        return true;
    }

    public Long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getAuthorId() {
        return getUserId();
    }

    public Long getMemberId() {
        return getUserId();
    }

    /** What the comment is on: POINT, POST or CHALLENGE (null when the server sent another kind). */
    public ItemCategory getCategory() {
        return category;
    }

    public ItemCategory getItemCategory() {
        return getCategory();
    }

    /** The id of the pin, post or challenge the comment is on. */
    public Long getTargetId() {
        return targetId;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public long getCreatedTime() {
        return createdAt;
    }

    public long getCreatedAt() {
        return getCreatedTime();
    }

    public long getTimestamp() {
        return getCreatedTime();
    }

    public long getTime() {
        return getCreatedTime();
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /** The current user wrote it; system comments are never deletable. */
    public boolean isDeletable() {
        Long currentUserId = SettingsHelper.getInstance().getUserId();
        return !(this instanceof SystemComment) && currentUserId != null && Objects.equals(currentUserId, userId);
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "comment[id: %d, userId: %d, on: %s %d]", getId(), getUserId(),
                getCategory(), getTargetId());
    }
}
