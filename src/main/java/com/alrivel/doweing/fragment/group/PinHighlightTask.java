/*
 * Focuses the pin reached at a route index: markers tagged with that index get the focused icon
 * and their info window, and the camera animates to the current point. The matched Pin goes back
 * through a one-slot array that PinInfoShowTask reads after the playback thread's two-second wait.
 */
package com.alrivel.doweing.fragment.group;

import android.view.View;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.alrivel.doweing.challenge.Pin;

import java.util.Map;

class PinHighlightTask implements Runnable {
    final TrackPlaybackTask task;
    final int index;
    final Pin[] pins;
    final GeoPoint point;
    final float bearing;

    PinHighlightTask(TrackPlaybackTask task, int index, Pin[] pins, GeoPoint point, float bearing) {
        this.task = task;
        this.index = index;
        this.pins = pins;
        this.point = point;
        this.bearing = bearing;
    }

    @Override
    public void run() {
        for (Map.Entry<MapMarker, Integer> m : task.player.markerIndex.entrySet()) {
            MapMarker mk = m.getKey();

            // Several pins near the same point can share an index; all of them are focused, and
            // pins[0] keeps the last one the map iterates.
            if (m.getValue() == index) {
                mk.setIcon(BitmapDescriptor.fromBitmap(task.player.captureFocusedMarker(task.player.pinView)));
                mk.showInfoWindow();
                pins[0] = task.player.markerData.get(mk);

                CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder();
                builder.setTarget(point);
                builder.setZoom(task.player.zoomLevel);
                builder.setBearing(bearing);
                builder.setTilt(task.player.viewAngle);
                CameraPosition cameraPosition2 = builder.build();
                task.controller.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition2));
            }
        }

        // The avatar stays hidden during the stop; AvatarShowTask brings it back.
        task.player.avatarView.setVisibility(View.GONE);
    }
}
