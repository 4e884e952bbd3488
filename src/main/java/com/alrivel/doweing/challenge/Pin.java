package com.alrivel.doweing.challenge;

import app.api.model.Audio;
import app.api.model.Comment;
import app.api.model.Picture;
import app.api.model.Point2;
import app.api.model.Video;
import app.client.core.api.ApiClient;

import com.alrivel.doweing.db.CommentRecord;
import com.alrivel.doweing.db.ImageModel;
import com.alrivel.doweing.db.PinRecord;
import com.alrivel.doweing.db.VideoRecord;
import com.alrivel.doweing.model.AudioRecord;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Cache over one PinRecord: a map point of a group (server Point2) with its pictures, audios,
 * videos and comments. A speed camera, audio guide or check-in point is made as SectorPin,
 * AudioGuidePin or CheckInPin, which read their settings from the point's params.
 */
public class Pin extends RealmBackedCache<PinRecord> implements Event, DataModel {
    private long id;
    private Long userId;
    private Long groupId;
    private Long parentId;
    private PinType type;
    private String title;
    private String description;
    private String emoji;
    private double latitude;
    private double longitude;
    private String params;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;
    private ArrayList<Certificate> certificates;
    private ArrayList<AudioCache> audios;
    private ArrayList<GroupMember> videos;
    private ArrayList<CommentItem> comments;
    private int commentCount;

    Pin(PinRecord record) {
        super(PinRecord.class, "id", record.getId(), record);
    }

    /** Makes the class that matches the point's type. */
    static Pin wrap(PinRecord record) {
        switch (PinType.fromValue(record.getType())) {
            case SPEED_CAM:
                return new SectorPin(record);
            case AUDIO_GUIDE:
                return new AudioGuidePin(record);
            case CHECK_IN:
                return new CheckInPin(record);
            default:
                return new Pin(record);
        }
    }

    /**
     * Returns null when no pin has this id.
     */
    public static Pin findById(long id) {
        RealmQuery<PinRecord> query = AppCleaner.getRealm().where(PinRecord.class);
        query.equalTo("id", Long.valueOf(id));
        PinRecord record = query.findFirst();
        return record != null ? wrap(record) : null;
    }

    /**
     * Builds the pin from the server object, then runs updateFrom, which also stores the pictures,
     * audios, videos and comments the object carries. The author and group are those the point
     * was received with (either may be null); the pin keeps only their ids, from the point.
     */
    public static Pin create(Point2 point, GroupInfo author, Group2 group) {
        if (point == null) throw new IllegalArgumentException("point == null");
        Pin res = wrap(new PinRecord(point.id, point.userId, point.groupId, point.parentId, point.type, point.title,
                point.description, point.emoji,
                point.location != null ? point.location.latitude : 0,
                point.location != null ? point.location.longitude : 0,
                point.params, point.createdAt, point.updatedAt, point.deletedAt));
        res.updateFrom(point, author, group);
        return res;
    }

    @Override
    void bindFields(PinRecord record, Object[] args) {
        id = record.getId();
        userId = record.getUserId();
        groupId = record.getGroupId();
        parentId = record.getParentId();
        type = PinType.fromValue(record.getType());
        title = record.getTitle();
        description = record.getDescription();
        emoji = record.getEmoji();
        latitude = record.getLatitude();
        longitude = record.getLongitude();
        params = record.getParams();
        createdAt = record.getCreatedAt();
        updatedAt = record.getUpdatedAt();
        deletedAt = record.getDeletedAt();

        certificates = new ArrayList<>();
        for (ImageModel each : record.getPictures()) certificates.add(Certificate.fromRecord(each));
        audios = new ArrayList<>();
        for (AudioRecord each : record.getAudios()) audios.add(AudioCache.fromRealm(each));
        videos = new ArrayList<>();
        for (VideoRecord each : record.getVideos()) videos.add(GroupMember.fromRealm(each));
        comments = new ArrayList<>();
        for (CommentRecord each : record.getComments()) comments.add(CommentItem.fromRealm(each));
        commentCount = comments.size();
    }

    /**
     * Queues the point's fields when any differs from the bound values, and every picture, audio,
     * video and comment the object carries (pictures are given the group). Returns whether
     * anything was queued.
     */
    boolean updateFrom(final Point2 point, GroupInfo author, Group2 group) {
        if (point == null) throw new IllegalArgumentException("point == null");
        final double newLatitude = point.location != null ? point.location.latitude : 0;
        final double newLongitude = point.location != null ? point.location.longitude : 0;
        boolean changed = false;
        if (!Objects.equals(userId, point.userId) || !Objects.equals(groupId, point.groupId)
                || !Objects.equals(parentId, point.parentId) || type != PinType.fromValue(point.type)
                || !Objects.equals(title, point.title) || !Objects.equals(description, point.description)
                || !Objects.equals(emoji, point.emoji) || latitude != newLatitude || longitude != newLongitude
                || !Objects.equals(params, point.params) || createdAt != point.createdAt
                || updatedAt != point.updatedAt || !Objects.equals(deletedAt, point.deletedAt)) {
            addTransactionTask(new RealmTransaction<PinRecord>() {
                @Override
                public void execute(Realm realm, PinRecord record) {
                    record.setUserId(point.userId);
                    record.setGroupId(point.groupId);
                    record.setParentId(point.parentId);
                    record.setType(point.type);
                    record.setTitle(point.title);
                    record.setDescription(point.description);
                    record.setEmoji(point.emoji);
                    record.setLatitude(newLatitude);
                    record.setLongitude(newLongitude);
                    record.setParams(point.params);
                    record.setCreatedAt(point.createdAt);
                    record.setUpdatedAt(point.updatedAt);
                    record.setDeletedAt(point.deletedAt);
                }
            });
            changed = true;
        }

        if (point.pictures != null) {
            for (Picture each : point.pictures.items) {
                Certificate item = Certificate.findById(each.id);
                if (item != null) changed |= item.updateFrom(each, this, group);
                else changed |= Certificate.create(each, this, group) != null;
            }
        }
        if (point.audios != null) {
            for (Audio each : point.audios.items) {
                AudioCache item = AudioCache.findById(each.id);
                if (item != null) changed |= item.updateFrom(each, this);
                else changed |= AudioCache.fromSocialAudio(each, this) != null;
            }
        }
        if (point.videos != null) {
            for (Video each : point.videos.items) {
                GroupMember item = GroupMember.findById(each.id);
                if (item != null) changed |= item.updateFrom(each, this);
                else changed |= GroupMember.create(each, this) != null;
            }
        }
        if (point.comments != null) {
            for (Comment each : point.comments.items) {
                CommentItem item = CommentItem.findById(each.id);
                if (item != null) changed |= item.updateFrom(each, this, null);
                else changed |= CommentItem.create(each, this, null) != null;
            }
        }
        return changed;
    }

    /**
     * Queues deleting the stored pin. Its pictures, audios, videos and comments stay, unlinked.
     * Always returns true.
     */
    public boolean delete() {
        addTransactionTask(new RealmTransaction<PinRecord>() {
            @Override
            public void execute(Realm realm, PinRecord record) {
                record.deleteFromRealm();
            }
        });
        return true;
    }

    @Override
    public long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getCreatorId() {
        return getUserId();
    }

    @Override
    public Long getOwnerId() {
        return getUserId();
    }

    public Long getMemberId() {
        return getUserId();
    }

    @Override
    public Long getGroupId() {
        return groupId;
    }

    /** The pin this one was shared from, or null for an original. */
    public Long getSharedFrom() {
        return parentId;
    }

    public Long getShareCode() {
        return getSharedFrom();
    }

    public Long getShareKey() {
        return getSharedFrom();
    }

    /** The pin's web link. */
    @Override
    public String getShareLink() {
        return ApiClient.pointUrl(String.valueOf(groupId), String.valueOf(id));
    }

    public String getShareUrl() {
        return getShareLink();
    }

    public PinType getType() {
        return type;
    }

    public PinType getPinType() {
        return getType();
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return getTitle();
    }

    public String getPlaceName() {
        return getTitle();
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getCaption() {
        return getDescription();
    }

    public String getEmoji() {
        return emoji;
    }

    /** The point's settings as the server keeps them (JSON text), or null. */
    String getParams() {
        return params;
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getLocation() {
        return new com.zenlavik.fnmapkit.model.GeoPoint(latitude, longitude);
    }

    @Override
    public com.zenlavik.fnmapkit.model.GeoPoint getPosition() {
        return getLocation();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getLatLng() {
        return getLocation();
    }

    @Override
    public com.zenlavik.fnmapkit.model.GeoPoint getPoint() {
        return getLocation();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getUri() {
        return getLocation();
    }

    public long getCreatedTime() {
        return createdAt;
    }

    public long getTimestamp() {
        return getCreatedTime();
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /** The pin's pictures; a new list on each call. */
    public ArrayList<Certificate> getCertificates() {
        return new ArrayList<>(certificates);
    }

    public ArrayList<Certificate> getPhotos() {
        return getCertificates();
    }

    public ArrayList<Certificate> getImages() {
        return getCertificates();
    }

    public ArrayList<Certificate> getMedia() {
        return getCertificates();
    }

    public ArrayList<AudioCache> getAudios() {
        return new ArrayList<>(audios);
    }

    @Override
    public ArrayList<AudioCache> getAudioCaches() {
        return getAudios();
    }

    public ArrayList<GroupMember> getVideos() {
        return new ArrayList<>(videos);
    }

    public ArrayList<GroupMember> getGroupMembers() {
        return getVideos();
    }

    /** Pictures, then videos, then audios. */
    public ArrayList<GroupMedia> getMediaList() {
        ArrayList<GroupMedia> res = new ArrayList<>();
        res.addAll(certificates);
        res.addAll(videos);
        res.addAll(audios);
        return res;
    }

    public ArrayList<GroupMedia> getItems() {
        return getMediaList();
    }

    @Override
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

    /** The key of this pin's map marker. */
    public long getMarkerId() {
        return id;
    }

    public long getClusterKey() {
        return getMarkerId();
    }

    /** The current user wrote this pin. */
    public boolean isEditable() {
        Long currentUserId = SettingsHelper.getInstance().getUserId();
        return currentUserId != null && Objects.equals(currentUserId, userId);
    }

    /** A pin is shown until the server marks it deleted. */
    public boolean isShown() {
        return deletedAt == null;
    }

    public boolean isVisible() {
        return isShown();
    }

    /** Re-reads the stored pin before a screen shows it. */
    @Override
    public void prepare() {
        refresh();
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "pin[id: %d, type: %s, title: %s, comments: %d]", getId(), getType(),
                getTitle(), commentCount);
    }
}
