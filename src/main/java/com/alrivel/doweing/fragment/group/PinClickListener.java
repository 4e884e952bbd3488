/*
 * Handles marker taps while playback is paused: every pin marker gets the normal icon, the tapped
 * marker gets the focused one, and a TappedPinInfoTask is posted to open the popup for the tapped
 * pin.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.challenge.Pin;

import java.util.Map;

class PinClickListener implements MapController.OnMapTapListener {
    final PlaybackStartTask playbackStart;

    PinClickListener(PlaybackStartTask playbackStart) {
        this.playbackStart = playbackStart;
    }

    @Override
    public boolean onMarkerClick(MapMarker marker) {
        // Null for a marker that is not in markerData; TappedPinInfoTask then shows nothing.
        final Pin pin = playbackStart.task.player.markerData.get(marker);
        for (Map.Entry<MapMarker, Integer> m : playbackStart.task.player.markerIndex.entrySet()) {
            MapMarker mk = m.getKey();
            // Clears any earlier focus before the tapped marker is focused.
            mk.setIcon(BitmapDescriptor.fromBitmap(playbackStart.task.player.captureMarker(playbackStart.task.player.pinView)));
            mk.refresh();
        }
        marker.setIcon(BitmapDescriptor.fromBitmap(playbackStart.task.player.captureFocusedMarker(playbackStart.task.player.pinView)));

        MyApplication.runOnMainThread(new TappedPinInfoTask(this, pin));

        return false;
    }
}
