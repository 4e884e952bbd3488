/*
 * Tags each pin marker with the 1-based index of the first route point less than 5 meters away;
 * the shared counter ending at the point count plus one signals the waiting background thread.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapMarker;

import android.location.Location;

import java.util.Map;

class CountPinsTask implements Runnable {
    final TrackPlaybackTask task;
    final int[] counter;

    CountPinsTask(TrackPlaybackTask task, int[] counter) {
        this.task = task;
        this.counter = counter;
    }

    @Override
    public void run() {
        for (Object object : task.points) {
            GeoPoint point = (GeoPoint) object;

            for (Map.Entry<MapMarker, Integer> m : task.player.markerIndex.entrySet()) {
                MapMarker mk = m.getKey();

                // Only untagged markers are tested, so if points 3 and 4 both lie near a pin, the
                // pin keeps 3.
                if (m.getValue() == 0) {
                    float[] distance = new float[1];
                    Location.distanceBetween(mk.getPosition().lat, mk.getPosition().lng, point.lat, point.lng, distance);

                    if (distance[0] < 5) {
                        m.setValue(counter[0]);
                    }
                }
            }

            counter[0]++;
        }
    }
}
