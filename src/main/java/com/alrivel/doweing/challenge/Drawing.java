/*
 * Wraps one stored drawing record in a cache object: bindFields copies the record's columns into
 * plain fields, and the getters read those fields rather than the record. Server objects come in
 * through create, which builds a record from a MapImage and then calls updateFrom. Neither
 * updateFrom nor delete writes at once; each queues a transaction on the record through
 * addTransactionTask. Corners are held as separate latitude and longitude doubles, and the fourth
 * corner is derived from the other three. Hidden state lives in a static id set shared by every
 * instance, so it applies per device and is never written to the record.
 */
package com.alrivel.doweing.challenge;

import app.api.model.Location2;
import app.api.model.MapImage;
import app.client.core.api.ApiClient;

import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.db.DrawingRecord;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

/**
 * Cache over one DrawingRecord: a picture laid over a group's map (server MapImage), placed by
 * its top-left, top-right and bottom-left corners.
 */
public class Drawing extends RealmBackedCache<DrawingRecord> {
    /** Where drawings are exported to before they are uploaded. */
    public static final File DRAWING_DIR = new File(MyApplication.storagePath, "drawing");
    /**
     * Each of these names refers to the same File object as DRAWING_DIR.
     */
    public static final File directory = DRAWING_DIR;
    public static final File drawingDir = DRAWING_DIR;
    public static final File exportDir = DRAWING_DIR;
    public static final File exportDirectory = DRAWING_DIR;

    /** Drawings hidden on the map on this device, by id. */
    private static final HashSet<Long> hiddenIds = new HashSet<>();

    /**
     * Copies of the record's columns, filled by bindFields; the nullable columns are boxed Longs,
     * so a missing value stays null instead of becoming 0.
     */
    private long id;
    private Long userId;
    private Long groupId;
    private Long parentId;
    private String url;
    /**
     * Corners in plain degrees; a corner the server object leaves out becomes 0, 0 through lat and
     * lng.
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

    Drawing(DrawingRecord record) {
        super(DrawingRecord.class, "id", record.getId(), record);
    }

    /**
     * Returns null when no drawing has this id.
     */
    public static Drawing findById(long id) {
        // findFirst gives null when no record has this id, and that null is passed on to the
        // caller.
        RealmQuery<DrawingRecord> query = AppCleaner.getRealm().where(DrawingRecord.class);
        query.equalTo("id", Long.valueOf(id));
        DrawingRecord record = query.findFirst();
        return record != null ? new Drawing(record) : null;
    }

    /**
     * A null location reads as 0. create, updateFrom's check and the queued write all use this
     * same mapping, so a missing corner on both sides compares equal and does not show up as a
     * change.
     */
    private static double lat(Location2 location) {
        return location != null ? location.latitude : 0;
    }

    private static double lng(Location2 location) {
        return location != null ? location.longitude : 0;
    }

    /**
     * Builds the drawing from the server object, then runs updateFrom. The author and group are
     * accepted for the same call shape as the other caches; a drawing keeps only their ids.
     */
    public static Drawing create(MapImage image, GroupInfo author, Group2 group) {
        // Checks for null before any field of image is read.
        if (image == null) throw new IllegalArgumentException("image == null");
        // The corners are flattened through lat and lng, the same mapping updateFrom uses for its
        // comparison.
        Drawing res = new Drawing(new DrawingRecord(image.id, image.userId, image.groupId, image.parentId, image.url,
                lat(image.topLeft), lng(image.topLeft), lat(image.topRight), lng(image.topRight),
                lat(image.bottomLeft), lng(image.bottomLeft), image.createdAt, image.updatedAt, image.deletedAt));
        // The result of updateFrom is ignored; the new drawing is returned either way.
        res.updateFrom(image, author, group);
        return res;
    }

    @Override
    void bindFields(DrawingRecord record, Object[] args) {
        id = record.getId();
        userId = record.getUserId();
        groupId = record.getGroupId();
        parentId = record.getParentId();
        url = record.getUrl();
        topLeftLat = record.getTopLeftLat();
        topLeftLng = record.getTopLeftLng();
        topRightLat = record.getTopRightLat();
        topRightLng = record.getTopRightLng();
        bottomLeftLat = record.getBottomLeftLat();
        bottomLeftLng = record.getBottomLeftLng();
        createdAt = record.getCreatedAt();
        updatedAt = record.getUpdatedAt();
        deletedAt = record.getDeletedAt();
    }

    /**
     * Queues the drawing's fields when any differs from the bound values. Returns whether
     * anything was queued.
     */
    boolean updateFrom(final MapImage image, GroupInfo author, Group2 group) {
        if (image == null) throw new IllegalArgumentException("image == null");
        // Compares each bound field with the image's value. Boxed ids and deletedAt go through
        // Objects.equals, so two nulls count as equal; doubles and longs use ==. For example, if
        // only updatedAt moved from 100 to 200, the check fails and one transaction is queued.
        if (Objects.equals(userId, image.userId) && Objects.equals(groupId, image.groupId)
                && Objects.equals(parentId, image.parentId) && Objects.equals(url, image.url)
                && topLeftLat == lat(image.topLeft) && topLeftLng == lng(image.topLeft)
                && topRightLat == lat(image.topRight) && topRightLng == lng(image.topRight)
                && bottomLeftLat == lat(image.bottomLeft) && bottomLeftLng == lng(image.bottomLeft)
                && createdAt == image.createdAt && updatedAt == image.updatedAt
                && Objects.equals(deletedAt, image.deletedAt)) {
            // Nothing differs, so no write is queued.
            return false;
        }
        // The write is only queued here, and this method itself does not change the object's bound
        // fields.
        addTransactionTask(new RealmTransaction<DrawingRecord>() {
            @Override
            public void execute(Realm realm, DrawingRecord record) {
                // The transaction reads the captured image when it runs and copies the image's
                // values at that time into the record.
                record.setUserId(image.userId);
                record.setGroupId(image.groupId);
                record.setParentId(image.parentId);
                record.setUrl(image.url);
                // All six corner values go in one call, in the order top-left, top-right,
                // bottom-left, each given as latitude then longitude.
                record.setCorners(lat(image.topLeft), lng(image.topLeft), lat(image.topRight), lng(image.topRight),
                        lat(image.bottomLeft), lng(image.bottomLeft));
                record.setCreatedAt(image.createdAt);
                record.setUpdatedAt(image.updatedAt);
                record.setDeletedAt(image.deletedAt);
            }
        });
        return true;
    }

    /**
     * Queues deleting the stored drawing. Always returns true.
     */
    public boolean delete() {
        addTransactionTask(new RealmTransaction<DrawingRecord>() {
            @Override
            public void execute(Realm realm, DrawingRecord record) {
                // Removes the record from the database inside the queued transaction; this
                // object's bound fields keep their values.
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

    /**
     * getCreatorId, getOwnerId and getMemberId all give the userId column.
     */
    public Long getCreatorId() {
        return getUserId();
    }

    public Long getOwnerId() {
        return getUserId();
    }

    public Long getMemberId() {
        return getUserId();
    }

    public Long getGroupId() {
        return groupId;
    }

    /** A drawing has no title; its name is its file name. */
    public String getName() {
        // Takes the text after the last slash, so "a/b.png" gives "b.png". A URL with no slash
        // gives lastIndexOf -1, and substring(0) then returns the whole string.
        return url != null ? url.substring(url.lastIndexOf('/') + 1) : null;
    }

    /** The URL of the drawing's picture. */
    public String getImage() {
        return url;
    }

    /**
     * getImageUrl and getMediaFile both give the same URL as getImage.
     */
    public String getImageUrl() {
        return getImage();
    }

    public String getMediaFile() {
        return getImage();
    }

    public long getCreatedTime() {
        return createdAt;
    }

    /**
     * Each call builds a new map point from the bound fields.
     */
    public com.zenlavik.fnmapkit.model.GeoPoint getTopLeft() {
        return new com.zenlavik.fnmapkit.model.GeoPoint(topLeftLat, topLeftLng);
    }

    /**
     * This and the following names up to getStartPoint all give the top-left corner.
     */
    public com.zenlavik.fnmapkit.model.GeoPoint getLeftTop() {
        return getTopLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getFirstCorner() {
        return getTopLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getCornerA() {
        return getTopLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getPointA() {
        return getTopLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getPoint1() {
        return getTopLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getFirstPoint() {
        return getTopLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getOriginCorner() {
        return getTopLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getStartPoint() {
        return getTopLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getTopRight() {
        return new com.zenlavik.fnmapkit.model.GeoPoint(topRightLat, topRightLng);
    }

    /**
     * This and the following names up to getEndPoint all give the top-right corner.
     */
    public com.zenlavik.fnmapkit.model.GeoPoint getRightTop() {
        return getTopRight();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getSecondCorner() {
        return getTopRight();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getCornerB() {
        return getTopRight();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getPointB() {
        return getTopRight();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getPoint2() {
        return getTopRight();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getSecondPoint() {
        return getTopRight();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getEndPoint() {
        return getTopRight();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getBottomLeft() {
        return new com.zenlavik.fnmapkit.model.GeoPoint(bottomLeftLat, bottomLeftLng);
    }

    /**
     * This and the following names up to getMidPoint all give the bottom-left corner.
     */
    public com.zenlavik.fnmapkit.model.GeoPoint getLeftBottom() {
        return getBottomLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getThirdCorner() {
        return getBottomLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getCornerC() {
        return getBottomLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getPointC() {
        return getBottomLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getPoint3() {
        return getBottomLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getThirdPoint() {
        return getBottomLeft();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getMidPoint() {
        return getBottomLeft();
    }

    /** The fourth corner: top right moved by the top-left-to-bottom-left offset. */
    public com.zenlavik.fnmapkit.model.GeoPoint getRightBottom() {
        // Treats the drawing as a parallelogram. With top left (10, 20), top right (10, 30) and
        // bottom left (5, 20), the offset is (-5, 0), so the result is (5, 30). The sums work on
        // raw degree values.
        return new com.zenlavik.fnmapkit.model.GeoPoint(topRightLat + (bottomLeftLat - topLeftLat),
                topRightLng + (bottomLeftLng - topLeftLng));
    }

    /**
     * The marker id is the drawing id.
     */
    public long getMarkerId() {
        return id;
    }

    /** The drawing this one was shared from, or null for an original. */
    public Long getSharedFrom() {
        return parentId;
    }

    /**
     * getShareCode gives the same parent id as getSharedFrom.
     */
    public Long getShareCode() {
        return getSharedFrom();
    }

    public String getShareLink() {
        // Passes the bound group id and drawing id as decimal text to ApiClient.drawingUrl, which
        // forms the link.
        return ApiClient.drawingUrl(String.valueOf(groupId), String.valueOf(id));
    }

    public String getShareUrl() {
        return getShareLink();
    }

    /** Whether the drawing is hidden on the map on this device (the same for every object of it). */
    public boolean isHidden() {
        // The set is static and reached from any thread and instance, so each access locks on it;
        // the id is boxed to Long for the lookup.
        synchronized (hiddenIds) {
            return hiddenIds.contains(id);
        }
    }

    public void setVisible(boolean visible) {
        synchronized (hiddenIds) {
            // Removing an absent id or adding one already present leaves the set unchanged, so
            // repeated calls have no further effect.
            if (visible) hiddenIds.remove(id);
            else hiddenIds.add(id);
        }
    }

    /**
     * Same as setVisible.
     */
    public void setShown(boolean shown) {
        setVisible(shown);
    }

    /** Another user's drawing: the current user may not change it. */
    public boolean isLocked() {
        // With no signed-in user id every drawing counts as locked; otherwise it is locked unless
        // the two ids match by value.
        Long currentUserId = SettingsHelper.getInstance().getUserId();
        return currentUserId == null || !Objects.equals(currentUserId, userId);
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the digits in ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, "drawing[id: %d, groupId: %d, url: %s]", getId(), getGroupId(), getImage());
    }
}
