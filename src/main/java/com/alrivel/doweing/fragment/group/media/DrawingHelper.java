package com.alrivel.doweing.fragment.group.media;

import android.location.Location;

import com.alrivel.doweing.challenge.AudioGuidePin;
import com.alrivel.doweing.challenge.CheckInPin;
import com.alrivel.doweing.challenge.DirectionalPin;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.fragment.group.geofence.GeofenceListener;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Geofences around pins and missions. Each watched item has a circle: the pin's own range
 * (check-in, audio guide and speed camera pins) or the mission's range, else the default radius.
 * Every location update measures the distance to each centre and reports, in batches, the items
 * entered, still inside, and left.
 */
public class DrawingHelper {

    private final LinkedHashMap<Long, MediaItem> pins = new LinkedHashMap<>();
    private final LinkedHashMap<Long, MediaItem> missions = new LinkedHashMap<>();
    private float radius;
    private GeofenceListener<MediaItem> listener;

    /**
     * The circle, in metres, of items that have no range of their own.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setSize(float radius) {
        setRadius(radius);
    }

    public void setStrokeWidth(float radius) {
        setRadius(radius);
    }

    public void setListener(GeofenceListener<MediaItem> listener) {
        this.listener = listener;
    }

    public void setGeofenceListener(GeofenceListener<MediaItem> listener) {
        setListener(listener);
    }

    /**
     * Starts watching the pin; a pin already watched is replaced, keeping nothing of its old state.
     */
    public void addPin(Pin pin) {
        pins.put(pin.getId(), new MediaItem(pin, rangeOf(pin)));
    }

    public void register(Pin pin) {
        addPin(pin);
    }

    public void addPinCircle(Pin pin) {
        addPin(pin);
    }

    /**
     * Takes the changed pin into its watched item. A pin not watched yet is not added.
     */
    public void updatePin(Pin pin) {
        MediaItem old = pins.get(pin.getId());
        if (old != null) {
            addPin(pin);
            MediaItem item = pins.get(pin.getId());
            if (old.isInside()) {
                item.update(old.getDistance());
            }
            item.setHandled(old.isHandled());
        }
    }

    public void removePin(Pin pin) {
        pins.remove(pin.getId());
    }

    public void remove(Pin pin) {
        removePin(pin);
    }

    public void addMission(MissionProxy mission) {
        int range = mission.getRange();
        missions.put(mission.getId(), new MediaItem(mission, range > 0 ? range : radius));
    }

    public void removeMission(MissionProxy mission) {
        missions.remove(mission.getId());
    }

    /**
     * Measures every watched item from the location and reports the transitions: left first, then
     * still inside, then entered. Empty batches are not reported.
     */
    public void updateLocation(Location location) {
        if (location == null) return;
        ArrayList<MediaItem> entered = new ArrayList<>();
        ArrayList<MediaItem> inside = new ArrayList<>();
        ArrayList<MediaItem> left = new ArrayList<>();
        ArrayList<MediaItem> items = new ArrayList<>(pins.values());
        items.addAll(missions.values());
        for (MediaItem item : items) {
            com.zenlavik.fnmapkit.model.GeoPoint centre = item.pin != null ? item.pin.getLocation()
                    : item.mission.getLatLng();
            if (centre == null) continue;
            float[] results = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    centre.latitude, centre.longitude, results);
            boolean wasInside = item.isInside();
            boolean nowInside = item.update(results[0]);
            if (nowInside && !wasInside) {
                entered.add(item);
            } else if (nowInside) {
                inside.add(item);
            } else if (wasInside) {
                left.add(item);
            }
        }
        if (listener == null) return;
        if (!left.isEmpty()) listener.onLeftItemCircle(left);
        if (!inside.isEmpty()) listener.onMovingInItemCircle(inside);
        if (!entered.isEmpty()) listener.onEnterItemCircle(entered);
    }

    public void updateMyLocation(Location location) {
        updateLocation(location);
    }

    private float rangeOf(Pin pin) {
        int range = 0;
        if (pin instanceof CheckInPin) {
            range = ((CheckInPin) pin).getRadius();
        } else if (pin instanceof AudioGuidePin) {
            range = ((AudioGuidePin) pin).getRadius();
        } else if (pin instanceof DirectionalPin) {
            range = ((DirectionalPin) pin).getRadius();
        }
        return range > 0 ? range : radius;
    }
}
