package com.alrivel.doweing.challenge.query;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.LatLngBounds;

import java.util.Locale;

/**
 * What the map's filters ask of a list of a group's items (pins, routes, drawings, posts,
 * challenges, chats). Every query class the screens build is one of these; a null query, or a
 * filter left null, lets everything through.
 * <ul>
 * <li>owned: true keeps the current user's items only, false everybody else's;</li>
 * <li>active: true keeps the items shown on the map, false the hidden ones;</li>
 * <li>time range: {start, end} in ms, both included, on the creation time;</li>
 * <li>titles: the title must contain one of them, ignoring case (an empty array lets everything
 * through);</li>
 * <li>bounds: the item must lie in them (items without a place always pass);</li>
 * <li>flag: for chats, true keeps the bulletins (announcements) only, false the plain chats.</li>
 * </ul>
 */
public abstract class ItemQuery {

    protected Boolean owned;
    protected Boolean active;
    protected long[] timeRange;
    protected String[] titles;
    protected LatLngBounds bounds;
    protected Boolean flag;

    public Boolean getOwned() {
        return owned;
    }

    public Boolean getActive() {
        return active;
    }

    public long[] getCreatedTimeRange() {
        return timeRange;
    }

    public String[] getTitles() {
        return titles;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public Boolean getFlag() {
        return flag;
    }

    /**
     * Applies the owned, time, title and active filters. currentUserId null drops the owned
     * filter.
     */
    public boolean accepts(Long currentUserId, Long userId, long createdTime, String title, boolean shown) {
        if (owned != null && currentUserId != null && owned != currentUserId.equals(userId)) return false;
        if (timeRange != null && timeRange.length >= 2
                && (createdTime < timeRange[0] || createdTime > timeRange[1])) return false;
        if (titles != null && titles.length > 0) {
            boolean found = false;
            for (String each : titles) {
                if (each != null && title != null
                        && title.toLowerCase(Locale.ROOT).contains(each.toLowerCase(Locale.ROOT))) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return active == null || active == shown;
    }

    public boolean acceptsPlace(double latitude, double longitude) {
        return bounds == null || bounds.contains(new GeoPoint(latitude, longitude));
    }

    public boolean acceptsFlag(boolean value) {
        return flag == null || flag == value;
    }
}
