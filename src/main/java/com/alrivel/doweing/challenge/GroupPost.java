package com.alrivel.doweing.challenge;

import app.api.model.Comment;
import app.api.model.Post2;
import app.client.core.api.ApiClient;

import com.alrivel.doweing.challenge.type.ContentType;
import com.alrivel.doweing.db.CommentRecord;
import com.alrivel.doweing.db.ImageModel;
import com.alrivel.doweing.db.PostRecord;

import io.realm.Realm;
import io.realm.RealmQuery;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Cache over one PostRecord: a group post (server Post2). Its content is a JSON array of blocks
 * (ContentItem); text that is not such an array is shown as one body block.
 */
public class GroupPost extends RealmBackedCache<PostRecord> {
    private long id;
    private Long userId;
    private Long groupId;
    private String title;
    private String content;
    private String urlPrefix;
    private Certificate cover;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;
    private ArrayList<CommentItem> comments;
    private int commentCount;

    /** Posts with a negative (local) id are previews and are not registered for storing. */
    GroupPost(PostRecord record) {
        super(record.getId() >= 0, PostRecord.class, "id", record.getId(), record);
    }

    /**
     * Returns null when no post has this id.
     */
    public static GroupPost findById(long id) {
        RealmQuery<PostRecord> query = AppCleaner.getRealm().where(PostRecord.class);
        query.equalTo("id", Long.valueOf(id));
        PostRecord record = query.findFirst();
        return record != null ? new GroupPost(record) : null;
    }

    /**
     * Builds the post from the server object, then runs updateFrom, which also stores its cover
     * and the comments it carries. The author and group are accepted for the same call shape as
     * the other caches; a post keeps only their ids.
     */
    public static GroupPost create(Post2 post, GroupInfo author, Group2 group) {
        if (post == null) throw new IllegalArgumentException("post == null");
        GroupPost res = new GroupPost(new PostRecord(post.id, post.userId, post.groupId, post.title, post.content,
                post.urlPrefix, post.createdAt, post.updatedAt, post.deletedAt));
        res.updateFrom(post, author, group);
        return res;
    }

    /**
     * A post written on this device and not sent yet (e.g. for a preview): it has a local id and
     * is not stored.
     */
    public static GroupPost create(long userId, long groupId, String title, String content, Certificate cover,
                                   GroupInfo author, Group2 group) {
        long now = System.currentTimeMillis();
        PostRecord record = new PostRecord(LocalIds.next(), userId, groupId, title, content, null, now, now, null);
        if (cover != null) record.setCover(cover.getRealmObject());
        return new GroupPost(record);
    }

    /** The post content for these blocks: a JSON array (see ContentItem). */
    public static String serializeItems(ArrayList<ContentItem> items) {
        try {
            JSONArray array = new JSONArray();
            for (ContentItem each : items) array.put(each.toJson());
            return array.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The blocks of a post's content; text that is not a block array is one BODY block. */
    static ArrayList<ContentItem> parseItems(String content) {
        if (content == null || content.isEmpty()) return new ArrayList<>();
        try {
            return ContentItem.parseAll(new JSONArray(content));
        } catch (JSONException e) {
            ArrayList<ContentItem> res = new ArrayList<>();
            res.add(ContentItem.ofBody(content));
            return res;
        }
    }

    @Override
    void bindFields(PostRecord record, Object[] args) {
        id = record.getId();
        userId = record.getUserId();
        groupId = record.getGroupId();
        title = record.getTitle();
        content = record.getContent();
        urlPrefix = record.getUrlPrefix();
        ImageModel coverRecord = record.getCover();
        cover = coverRecord != null ? Certificate.fromRecord(coverRecord) : null;
        createdAt = record.getCreatedAt();
        updatedAt = record.getUpdatedAt();
        deletedAt = record.getDeletedAt();
        comments = new ArrayList<>();
        for (CommentRecord each : record.getComments()) comments.add(CommentItem.fromRealm(each));
        commentCount = comments.size();
    }

    /**
     * Queues the post's fields when any differs from the bound values, its cover (url prefix plus
     * cover name) and the comments the object carries. Content is kept as it is when the object
     * carries none (hasContent false). Returns whether anything was queued.
     */
    boolean updateFrom(final Post2 post, GroupInfo author, Group2 group) {
        if (post == null) throw new IllegalArgumentException("post == null");
        final String newContent = post.hasContent ? post.content : content;
        boolean changed = false;
        if (!Objects.equals(userId, post.userId) || !Objects.equals(groupId, post.groupId)
                || !Objects.equals(title, post.title) || !Objects.equals(content, newContent)
                || !Objects.equals(urlPrefix, post.urlPrefix) || createdAt != post.createdAt
                || updatedAt != post.updatedAt || !Objects.equals(deletedAt, post.deletedAt)) {
            addTransactionTask(new RealmTransaction<PostRecord>() {
                @Override
                public void execute(Realm realm, PostRecord record) {
                    record.setUserId(post.userId);
                    record.setGroupId(post.groupId);
                    record.setTitle(post.title);
                    record.setContent(newContent);
                    record.setUrlPrefix(post.urlPrefix);
                    record.setCreatedAt(post.createdAt);
                    record.setUpdatedAt(post.updatedAt);
                    record.setDeletedAt(post.deletedAt);
                }
            });
            changed = true;
        }
        // As in Challenge, the cover is compared by its full URL; no cover name clears it.
        String coverUrl = post.cover != null ? (post.urlPrefix != null ? post.urlPrefix : "") + post.cover : null;
        if (!Objects.equals(cover != null ? cover.getUrl() : null, coverUrl)) {
            final Certificate newCover = coverUrl != null ? Certificate.fromUrl(coverUrl) : null;
            addTransactionTask(new RealmTransaction<PostRecord>() {
                @Override
                public void execute(Realm realm, PostRecord record) {
                    record.setCover(newCover != null ? newCover.getRealmObject(realm) : null);
                }
            });
            changed = true;
        }
        if (post.comments != null) {
            for (Comment each : post.comments.items) {
                CommentItem item = CommentItem.findById(each.id);
                if (item != null) changed |= item.updateFrom(each, this, null);
                else changed |= CommentItem.create(each, this, null) != null;
            }
        }
        return changed;
    }

    /**
     * Queues deleting the stored post. Always returns true.
     */
    public boolean delete() {
        addTransactionTask(new RealmTransaction<PostRecord>() {
            @Override
            public void execute(Realm realm, PostRecord record) {
                record.deleteFromRealm();
            }
        });
        return true;
    }

    public long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getAuthorId() {
        return getUserId();
    }

    public Long getCreatorId() {
        return getUserId();
    }

    public Long getOwnerId() {
        return getUserId();
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    /** The content as stored (see the class comment). */
    public String getContent() {
        return content;
    }

    /** The post's blocks, read from its content; a new list on each call. */
    public ArrayList<ContentItem> getItems() {
        return parseItems(content);
    }

    public ArrayList<ContentItem> getContents() {
        return getItems();
    }

    public ArrayList<ContentItem> getContentItems() {
        return getItems();
    }

    /** Null when the post has no cover. */
    public Certificate getCoverMedia() {
        return cover;
    }

    public String getAvatarUrl() {
        return cover != null ? cover.getUrl() : null;
    }

    public long getCreatedTime() {
        return createdAt;
    }

    public Date getCreatedAt() {
        return new Date(createdAt);
    }

    public Date getCreationDate() {
        return getCreatedAt();
    }

    public ArrayList<CommentItem> getComments() {
        return new ArrayList<>(comments);
    }

    /** Counts a comment added on this object only; a rebind resets it to the stored comments. */
    public void increaseCommentCount() {
        commentCount++;
    }

    public void incrementCommentCount() {
        increaseCommentCount();
    }

    /** How many pin blocks the post has, counting those inside lists. */
    public int getPinCount() {
        return count(getItems(), ContentType.POINT);
    }

    public int getRouteCount() {
        return count(getItems(), ContentType.ROUTE);
    }

    public int getPictureCount() {
        return count(getItems(), ContentType.MEDIA);
    }

    private static int count(ArrayList<ContentItem> items, ContentType type) {
        int res = 0;
        for (ContentItem each : items) {
            if (each.getType() == type) res++;
            else if (each.getType() == ContentType.ARRAY) res += count(each.<ArrayList<ContentItem>>getValue(), type);
        }
        return res;
    }

    public String getShareLink() {
        return ApiClient.postUrl(String.valueOf(groupId), String.valueOf(id));
    }

    public String getShareUrl() {
        return getShareLink();
    }

    public void validate() {
        refresh();
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "post[id: %d, groupId: %d, title: %s, comments: %d]", getId(), getGroupId(),
                getTitle(), commentCount);
    }
}
