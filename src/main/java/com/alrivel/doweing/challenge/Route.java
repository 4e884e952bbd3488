package com.alrivel.doweing.challenge;

import app.api.model.Location2;
import app.client.core.api.ApiClient;

import com.alrivel.doweing.db.RouteRecord;

import io.realm.Realm;
import io.realm.RealmQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

/**
 * Cache over one RouteRecord: a route or tracked path of a group (server Route), as a line of
 * map points with a colour and, for a tracked one, its duration.
 */
public class Route extends RealmBackedCache<RouteRecord> {
    /** Colour of a route that has none. */
    static final String DEFAULT_COLOR = "#2196F3";
    /** Routes hidden on the map on this device, by id. */
    private static final HashSet<Long> hiddenIds = new HashSet<>();

    private long id;
    private Long userId;
    private Long groupId;
    private Long parentId;
    private String title;
    private String description;
    private Integer trackingDuration;
    private String color;
    private String coordinates;
    private ArrayList<com.zenlavik.fnmapkit.model.GeoPoint> points;
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;

    Route(RouteRecord record) {
        super(RouteRecord.class, "id", record.getId(), record);
    }

    /**
     * Returns null when no route has this id.
     */
    public static Route findById(long id) {
        RealmQuery<RouteRecord> query = AppCleaner.getRealm().where(RouteRecord.class);
        query.equalTo("id", Long.valueOf(id));
        RouteRecord record = query.findFirst();
        return record != null ? new Route(record) : null;
    }

    /**
     * Builds the route from the server object, then runs updateFrom. The author and group are
     * accepted for the same call shape as the other caches; a route keeps only their ids.
     */
    public static Route create(app.api.model.Route route, GroupInfo author, Group2 group) {
        if (route == null) throw new IllegalArgumentException("route == null");
        Route res = new Route(new RouteRecord(route.id, route.userId, route.groupId, route.parentId, route.title,
                route.description, route.trackingDuration, route.color, toJson(route.coordinates), route.createdAt,
                route.updatedAt, route.deletedAt));
        res.updateFrom(route, author, group);
        return res;
    }

    /** The coordinates as the server takes them: [{"lat":..,"lng":..},...]; null stays null. */
    static String toJson(Location2[] coordinates) {
        if (coordinates == null) return null;
        try {
            JSONArray array = new JSONArray();
            for (Location2 each : coordinates) {
                JSONObject point = new JSONObject();
                point.put("lat", each.latitude);
                point.put("lng", each.longitude);
                array.put(point);
            }
            return array.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static ArrayList<com.zenlavik.fnmapkit.model.GeoPoint> parsePoints(String coordinates) {
        ArrayList<com.zenlavik.fnmapkit.model.GeoPoint> res = new ArrayList<>();
        if (coordinates == null) return res;
        try {
            JSONArray array = new JSONArray(coordinates);
            for (int i = 0; i < array.length(); i++) {
                JSONObject point = array.getJSONObject(i);
                res.add(new com.zenlavik.fnmapkit.model.GeoPoint(point.getDouble("lat"), point.getDouble("lng")));
            }
        } catch (JSONException e) {
            res.clear();
        }
        return res;
    }

    @Override
    void bindFields(RouteRecord record, Object[] args) {
        id = record.getId();
        userId = record.getUserId();
        groupId = record.getGroupId();
        parentId = record.getParentId();
        title = record.getTitle();
        description = record.getDescription();
        trackingDuration = record.getTrackingDuration();
        color = record.getColor();
        coordinates = record.getCoordinates();
        points = parsePoints(coordinates);
        createdAt = record.getCreatedAt();
        updatedAt = record.getUpdatedAt();
        deletedAt = record.getDeletedAt();
    }

    /**
     * Queues the route's fields when any differs from the bound values. Returns whether anything
     * was queued.
     */
    boolean updateFrom(final app.api.model.Route route, GroupInfo author, Group2 group) {
        if (route == null) throw new IllegalArgumentException("route == null");
        final String newCoordinates = toJson(route.coordinates);
        if (Objects.equals(userId, route.userId) && Objects.equals(groupId, route.groupId)
                && Objects.equals(parentId, route.parentId) && Objects.equals(title, route.title)
                && Objects.equals(description, route.description)
                && Objects.equals(trackingDuration, route.trackingDuration) && Objects.equals(color, route.color)
                && Objects.equals(coordinates, newCoordinates) && createdAt == route.createdAt
                && updatedAt == route.updatedAt && Objects.equals(deletedAt, route.deletedAt)) {
            return false;
        }
        addTransactionTask(new RealmTransaction<RouteRecord>() {
            @Override
            public void execute(Realm realm, RouteRecord record) {
                record.setUserId(route.userId);
                record.setGroupId(route.groupId);
                record.setParentId(route.parentId);
                record.setTitle(route.title);
                record.setDescription(route.description);
                record.setTrackingDuration(route.trackingDuration);
                record.setColor(route.color);
                record.setCoordinates(newCoordinates);
                record.setCreatedAt(route.createdAt);
                record.setUpdatedAt(route.updatedAt);
                record.setDeletedAt(route.deletedAt);
            }
        });
        return true;
    }

    /**
     * Queues deleting the stored route. Always returns true.
     */
    public boolean delete() {
        addTransactionTask(new RealmTransaction<RouteRecord>() {
            @Override
            public void execute(Realm realm, RouteRecord record) {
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

    public Long getCreatorId() {
        return getUserId();
    }

    public Long getMemberId() {
        return getUserId();
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return getTitle();
    }

    public String getDescription() {
        return description;
    }

    /** "#rrggbb"; a colour stored without "#" gets one, and a route without one gets DEFAULT_COLOR. */
    public String getColor() {
        if (color == null || color.isEmpty()) return DEFAULT_COLOR;
        return color.startsWith("#") ? color : "#" + color;
    }

    public String getColorHex() {
        return getColor();
    }

    /** How long the tracking took, in seconds; null for a route that was drawn, not tracked. */
    public Integer getDuration() {
        return trackingDuration;
    }

    public Integer getDurationSeconds() {
        return getDuration();
    }

    public Integer getSpeedLimit() {
        return getDuration();
    }

    /** When the route was made (the start of a tracking). */
    public long getStartTime() {
        return createdAt;
    }

    public long getCreatedTime() {
        return createdAt;
    }

    /** The route's points in order; a new list on each call. */
    public ArrayList<com.zenlavik.fnmapkit.model.GeoPoint> getPoints() {
        return new ArrayList<>(points);
    }

    public ArrayList<com.zenlavik.fnmapkit.model.GeoPoint> getPath() {
        return getPoints();
    }

    public long getMarkerId() {
        return id;
    }

    public long getMarkerKey() {
        return getMarkerId();
    }

    /** The route this one was shared from, or null for an original. */
    public Long getSharedFrom() {
        return parentId;
    }

    public Long getShareCode() {
        return getSharedFrom();
    }

    public String getShareLink() {
        return ApiClient.routeUrl(String.valueOf(groupId), String.valueOf(id));
    }

    public String getShareUrl() {
        return getShareLink();
    }

    /** Whether the route is hidden on the map on this device (the same for every object of it). */
    public boolean isHidden() {
        synchronized (hiddenIds) {
            return hiddenIds.contains(id);
        }
    }

    public void setVisible(boolean visible) {
        synchronized (hiddenIds) {
            if (visible) hiddenIds.remove(id);
            else hiddenIds.add(id);
        }
    }

    public void setShown(boolean shown) {
        setVisible(shown);
    }

    /** Another user's route: the current user may not change it. */
    public boolean isLocked() {
        Long currentUserId = SettingsHelper.getInstance().getUserId();
        return currentUserId == null || !Objects.equals(currentUserId, userId);
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "route[id: %d, groupId: %d, title: %s, points: %d]", getId(), getGroupId(),
                getTitle(), points.size());
    }
}
