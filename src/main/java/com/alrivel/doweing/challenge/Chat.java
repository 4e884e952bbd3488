package com.alrivel.doweing.challenge;

import app.api.model.Message2;

import com.alrivel.doweing.db.ChatRecord;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Locale;
import java.util.Objects;

/**
 * Cache over one ChatRecord: a message of a group's chat (server Message2), or one written on
 * this device, which has a negative id until the server's copy replaces it. A local message
 * carries its send state: none while sending, then SUCCESS or FAIL.
 */
public class Chat extends RealmBackedCache<ChatRecord> {
    /** The resource type of a message that points at a pin. */
    static final String RESOURCE_POINT = "point";

    private long id;
    private Long userId;
    private Long groupId;
    private boolean bulletin;
    private ChatSendType type;
    private String content;
    private String resourceType;
    private Long resourceId;
    private String url;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;
    private ChatSendResult sendResult;

    Chat(ChatRecord record) {
        super(ChatRecord.class, "id", record.getId(), record);
    }

    /**
     * Returns null when no message has this id.
     */
    public static Chat findById(long id) {
        RealmQuery<ChatRecord> query = AppCleaner.getRealm().where(ChatRecord.class);
        query.equalTo("id", Long.valueOf(id));
        ChatRecord record = query.findFirst();
        return record != null ? new Chat(record) : null;
    }

    /**
     * Builds the message from the server object, then runs updateFrom. The author and group are
     * accepted for the same call shape as the other caches; a message keeps only their ids. A
     * message from the server counts as sent.
     */
    public static Chat create(Message2 message, GroupInfo author, Group2 group) {
        if (message == null) throw new IllegalArgumentException("message == null");
        Chat res = new Chat(new ChatRecord(message.id, message.userId, message.groupId, message.isAnnouncement,
                message.type, message.content, message.resourceType, message.resourceId, message.url,
                message.createdAt, message.updatedAt, message.deletedAt, ChatSendResult.SUCCESS.name()));
        res.updateFrom(message, author, group);
        return res;
    }

    /**
     * A text message written on this device, with a local id, in the given send state. It is
     * stored by the next write on this thread, which must be a PLIThread.
     */
    public static Chat create(long userId, long groupId, boolean bulletin, String content, ChatSendResult result,
                              GroupInfo author, Group2 group) {
        long now = System.currentTimeMillis();
        return new Chat(new ChatRecord(LocalIds.next(), userId, groupId, bulletin, ChatSendType.TEXT.getValue(),
                content, null, null, null, now, now, null, result != null ? result.name() : null));
    }

    @Override
    void bindFields(ChatRecord record, Object[] args) {
        id = record.getId();
        userId = record.getUserId();
        groupId = record.getGroupId();
        bulletin = record.isAnnouncement();
        type = ChatSendType.fromValue(record.getType());
        content = record.getContent();
        resourceType = record.getResourceType();
        resourceId = record.getResourceId();
        url = record.getUrl();
        createdAt = record.getCreatedAt();
        updatedAt = record.getUpdatedAt();
        deletedAt = record.getDeletedAt();
        sendResult = record.getSendResult() != null ? ChatSendResult.valueOf(record.getSendResult()) : null;
    }

    /**
     * Queues the message's fields when any differs from the bound values. Returns whether
     * anything was queued.
     */
    boolean updateFrom(final Message2 message, GroupInfo author, Group2 group) {
        if (message == null) throw new IllegalArgumentException("message == null");
        if (Objects.equals(userId, message.userId) && Objects.equals(groupId, message.groupId)
                && bulletin == message.isAnnouncement && type == ChatSendType.fromValue(message.type)
                && Objects.equals(content, message.content) && Objects.equals(resourceType, message.resourceType)
                && Objects.equals(resourceId, message.resourceId) && Objects.equals(url, message.url)
                && createdAt == message.createdAt && updatedAt == message.updatedAt
                && Objects.equals(deletedAt, message.deletedAt)) {
            return false;
        }
        addTransactionTask(new RealmTransaction<ChatRecord>() {
            @Override
            public void execute(Realm realm, ChatRecord record) {
                record.setUserId(message.userId);
                record.setGroupId(message.groupId);
                record.setAnnouncement(message.isAnnouncement);
                record.setType(message.type);
                record.setContent(message.content);
                record.setResourceType(message.resourceType);
                record.setResourceId(message.resourceId);
                record.setUrl(message.url);
                record.setCreatedAt(message.createdAt);
                record.setUpdatedAt(message.updatedAt);
                record.setDeletedAt(message.deletedAt);
            }
        });
        return true;
    }

    /**
     * Queues deleting the stored message. Always returns true.
     */
    public boolean delete() {
        addTransactionTask(new RealmTransaction<ChatRecord>() {
            @Override
            public void execute(Realm realm, ChatRecord record) {
                record.deleteFromRealm();
            }
        });
        return true;
    }

    /**
     * Queues the send state; this object shows it at once. Must run on a PLIThread.
     */
    public void setSendResult(final ChatSendResult result) {
        this.sendResult = result;
        addTransactionTask(new RealmTransaction<ChatRecord>() {
            @Override
            public void execute(Realm realm, ChatRecord record) {
                record.setSendResult(result != null ? result.name() : null);
            }
        });
    }

    public void updateStatus(ChatSendResult result) {
        setSendResult(result);
    }

    /**
     * The local message is done with (the server took it, it was sent again as a new message, or
     * it was dropped): its stored copy is deleted, so it is not listed again. Must run on a
     * PLIThread.
     */
    public void markSent() {
        this.sendResult = ChatSendResult.SUCCESS;
        delete();
    }

    public void markCompleted() {
        markSent();
    }

    /** SUCCESS, FAIL, or null while sending. */
    public ChatSendResult getSendResult() {
        return sendResult;
    }

    public Long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getSenderId() {
        return getUserId();
    }

    public Long getMemberId() {
        return getUserId();
    }

    public Long getGroupId() {
        return groupId;
    }

    /** An announcement of the group rather than a chat line. */
    public boolean isBulletin() {
        return bulletin;
    }

    public ChatSendType getSendType() {
        return type;
    }

    public ChatSendType getType() {
        return getSendType();
    }

    public String getContent() {
        return content;
    }

    public String getText() {
        return getContent();
    }

    public String getMessage() {
        return getContent();
    }

    public long getCreatedTime() {
        return createdAt;
    }

    public long getCreatedAt() {
        return getCreatedTime();
    }

    public long getTime() {
        return getCreatedTime();
    }

    /**
     * The attachment of a picture, video or voice message, found or made by its URL; null for a
     * text message or one without a URL.
     */
    public GroupMedia getMedia() {
        if (url == null) return null;
        switch (type) {
            case PICTURE_SEND:
                return Certificate.fromUrl(url);
            case VIDEO_SEND:
                return GroupMember.fromUrl(url);
            case AUDIO_SEND:
                return AudioCache.findByRemoteUrl(url);
            default:
                return null;
        }
    }

    public GroupMedia getUrl() {
        return getMedia();
    }

    /** The pin this message points at, or null. */
    public Long getTargetId() {
        return RESOURCE_POINT.equalsIgnoreCase(resourceType) ? resourceId : null;
    }

    public Long getMarkerId() {
        return getTargetId();
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "chat[id: %d, groupId: %d, type: %s, sendResult: %s]", getId(),
                getGroupId(), getType(), getSendResult());
    }
}
