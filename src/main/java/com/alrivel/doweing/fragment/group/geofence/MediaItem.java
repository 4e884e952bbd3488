package com.alrivel.doweing.fragment.group.geofence;

import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.challenge.Pin;

/**
 * One circle a DrawingHelper watches: a pin (check-in, audio guide, speed camera...) or a mission,
 * with the device's last distance to its centre. The screens name the pin and its id several
 * ways; those fields hold the same values.
 */
public class MediaItem {

    public final Pin pin;
    /** The pin again, under the names the screens read it by. */
    public final Pin entry;
    public final Pin owner;
    public final MissionProxy mission;
    /** The pin's or the mission's id. */
    public final long id;
    public final long pinId;
    /** Metres from the watched centre within which the location counts as inside. */
    private final float radius;

    private float distance = -1;
    private float closestDistance = Float.MAX_VALUE;
    private boolean passedCenter;
    private boolean inside;
    private boolean handled;

    public MediaItem(Pin pin, float radius) {
        this.pin = pin;
        this.entry = pin;
        this.owner = pin;
        this.mission = null;
        this.id = pin.getId();
        this.pinId = id;
        this.radius = radius;
    }

    public MediaItem(MissionProxy mission, float radius) {
        this.pin = null;
        this.entry = null;
        this.owner = null;
        this.mission = mission;
        this.id = mission.getId();
        this.pinId = id;
        this.radius = radius;
    }

    /**
     * Metres from the device to the centre at the last update, -1 before the first one.
     */
    public float getDistance() {
        return distance;
    }

    /**
     * True once the device, inside the circle, moved away from the centre after having come
     * closer: it has passed the point nearest to the centre.
     */
    public boolean hasPassedCenter() {
        return passedCenter;
    }

    public boolean isPassedCenter() {
        return hasPassedCenter();
    }

    /**
     * Whether the screen has already shown this item's prompt during the current stay in the
     * circle. The screens set it when they show the prompt and clear it when the circle is left.
     */
    public boolean isHandled() {
        return handled;
    }

    public boolean isIgnored() {
        return isHandled();
    }

    public boolean isDismissed() {
        return isHandled();
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public void setVisible(boolean handled) {
        setHandled(handled);
    }

    public void setShown(boolean handled) {
        setHandled(handled);
    }

    public void setSelected(boolean handled) {
        setHandled(handled);
    }

    public void setActive(boolean handled) {
        setHandled(handled);
    }

    public void setDismissed(boolean handled) {
        setHandled(handled);
    }

    /**
     * Whether the last distance was inside the circle.
     */
    public boolean isInside() {
        return inside;
    }

    /**
     * Takes a new distance and returns whether it is inside the circle. Leaving the circle starts
     * the next stay afresh.
     */
    public boolean update(float distance) {
        this.distance = distance;
        inside = distance >= 0 && distance <= radius;
        if (inside) {
            if (distance < closestDistance) {
                closestDistance = distance;
            } else if (distance > closestDistance) {
                passedCenter = true;
            }
        } else {
            closestDistance = Float.MAX_VALUE;
            passedCenter = false;
        }
        return inside;
    }

    @Override
    public String toString() {
        return "[" + (pin != null ? "pin " : "mission ") + id + ", distance: " + distance + "]";
    }
}
