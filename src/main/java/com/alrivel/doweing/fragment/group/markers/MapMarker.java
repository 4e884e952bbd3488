/*
 * Holds the state of one map point for the clustering library: its kind (member, pin, new pin or
 * mission), position, visibility, and the expanded and highlighted flags that MarkerLayer sets.
 * Each constructor fixes the kind and the one payload that goes with it, leaving the others null.
 * Many public methods are other names that read or write the same few fields, so visibility and
 * the heading/draggable pair can be changed from several entry points.
 */
package com.alrivel.doweing.fragment.group.markers;

import com.zenlavik.fnmapkit.clustering.Cluster;
import com.zenlavik.fnmapkit.clustering.MapClusterItem;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.challenge.Pin;

public class MapMarker implements MapClusterItem {
    
    /**
     * Chosen by the constructor that runs, and never changed afterwards.
     */
    public enum MarkerType {
        TYPE_MEMBER,
        TYPE_PIN,
        TYPE_NEW_PIN,
        TYPE_MISSION,
    }

    public final MarkerType type;
    public final Member member;

    /**
     * Set to -1 by every constructor except the member one.
     */
    private float heading;
    private boolean draggable;
    private GeoPoint latLng;
    private boolean highlighted;
    /**
     * Only a pin starts visible; member, mission and new-pin markers stay hidden until setVisible
     * or refreshVisibility changes that.
     */
    private boolean visible;
    
    /**
     * Set by package code; when it is non-null, MarkerLayer redraws this cluster rather than the
     * marker on its own.
     */
    private Cluster<MapMarker> clusterNode;
    
    private Pin pin;
    /**
     * Written by MarkerLayer.setSelected after its selected list changes.
     */
    private boolean expanded;
    
    /**
     * Only the mission constructor sets this; every other kind returns null from getMission.
     */
    private MissionProxy mission;

    public MapMarker(Member member, GeoPoint latLng, float heading, boolean draggable) {
        type = MarkerType.TYPE_MEMBER;
        this.member = member;
        this.pin = null;
        this.latLng = latLng;
        this.heading = heading;
        this.draggable = draggable;
        this.visible = false;
    }
    
    public MapMarker(Pin pin, GeoPoint latLng) {
        type = MarkerType.TYPE_PIN;
        member = null;
        this.pin = pin;
        this.latLng = latLng;
        heading = -1f;
        draggable = false;
        visible = true;
    }

    public MapMarker(MissionProxy mission, GeoPoint latLng) {
        type = MarkerType.TYPE_MISSION;
        member = null;
        this.mission = mission;
        this.latLng = latLng;
        heading = -1f;
        draggable = false;
        visible = false;
    }
    
    public MapMarker(GeoPoint latLng) {
        type = MarkerType.TYPE_NEW_PIN;
        member = null;
        pin = null;
        this.latLng = latLng;
        heading = -1f;
        draggable = false;
        visible = false;
    }
    
    Cluster<MapMarker> getClusterNode() {
        return clusterNode;
    }
    
    public void setHeadingAndDraggable(float heading, boolean draggable) {
        this.heading = heading;
        this.draggable = draggable;
    }
    
    void setClusterNode(Cluster<MapMarker> node) {
        clusterNode = node;
    }
    
    public void setLatLng(GeoPoint latLng) {
        this.latLng = latLng;
    }
    
    public void setPin(Pin pin) {
        this.pin = pin;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public MissionProxy getMission() {
        return mission;
    }
    
    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
    
    public Pin getPin() {
        return pin;
    }
    
    void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
    
    @Override
    public GeoPoint getPosition() {
        return latLng;
    }
    
    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }
    
    public float getHeading() {
        return heading;
    }
    
    public boolean isExpanded() {
        return expanded;
    }
    
    public boolean isHighlighted() {
        return highlighted;
    }
    
    @Override
    public String getTitle() {
        return null;
    }
    
    @Override
    public String toString() {
        // The member name wins, then the pin name and description; a marker with neither, a
        // mission marker included, prints with the newPin prefix.
        return (member != null ? "[member: " + member.getName() + ", latLng: " : pin == null ? "[newPin: " : "[pin: " + pin.getName() + ", description: " + pin.getDescription() + ", latLng: ") + latLng + "]";
    }
    
    public boolean isDraggable() {
        return draggable;
    }

    public void refreshVisibility() {
        // Visible exactly when a pin is attached, whatever the kind: a member marker turns hidden
        // and a pin marker visible. reset, restoreVisibility and onDeselected all end here.
        visible = pin != null;
    }

    /**
     * Same value as getPosition, just as setPosition below is the same as setLatLng.
     */
    public GeoPoint getLatLng() {
        return getPosition();
    }

    public void setPosition(GeoPoint latLng) {
        setLatLng(latLng);
    }

    /**
     * A marker is selected while its layer shows it expanded (MarkerLayer.setSelected).
     */
    public boolean isSelected() {
        return isExpanded();
    }

    public boolean isShown() {
        return isExpanded();
    }

    /**
     * An unclusterable marker is left out of clustering, as an invisible one is; the layer then
     * draws it on its own.
     */
    public void setClusterable(boolean clusterable) {
        setVisible(clusterable);
    }

    /**
     * Called as setSelected(false) before the layer takes the marker out of its cluster, like
     * setVisible(false).
     */
    public void setSelected(boolean selected) {
        setVisible(selected);
    }

    /**
     * The inverse of setVisible: setHidden(true) hides the marker.
     */
    public void setHidden(boolean hidden) {
        setVisible(!hidden);
    }

    public void reset() {
        refreshVisibility();
    }

    public void restoreVisibility() {
        refreshVisibility();
    }

    public void onDeselected() {
        refreshVisibility();
    }

    /**
     * The heading doubles as the member's speed or bearing, and the draggable flag as its blink
     * state.
     */
    public float getSpeed() {
        return getHeading();
    }

    public float getBearing() {
        return getHeading();
    }

    public boolean isBlinking() {
        return isDraggable();
    }

    /**
     * Both write the heading and draggable fields, so speed, bearing and heading overwrite each
     * other.
     */
    public void setSpeed(float speed, boolean blinking) {
        setHeadingAndDraggable(speed, blinking);
    }

    public void update(float bearing, boolean blinking) {
        setHeadingAndDraggable(bearing, blinking);
    }
}
