/*
 * Replays a route as an animation on its own thread, which TrackingInfoPopup.drawRoute starts. It
 * walks the owner's interpolatedPoints in order and, for each one, posts small Runnable steps
 * through MyApplication.post that use the map controller and read or write the owner's shared
 * fields. The loop itself only sleeps, polls the volatile paused flag and sets the progress bar.
 * After the last point it frames the route, stops any screen recording, resets the controls and
 * sets finished.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.MyApplication;

import java.util.ArrayList;

/**
 * One instance is one run. Every step Runnable holds it to reach the owner, the controller and the
 * view.
 */
class PlaybackTask implements Runnable {
    final MapController controller;
    /**
     * The options of the last segment drawRoute built. AddRoutePoint creates its polyline from
     * them, then replaces the points with its own list.
     */
    final PolylineOptions polylineOptions;
    final FNMapView mapView;
    /**
     * Bounds of every drawn route point, or null when drawRoute found none. FitRouteBounds uses
     * them at the end.
     */
    final PinFilter pinFilter;
    final TrackingInfoPopup owner;

    PlaybackTask(TrackingInfoPopup owner, MapController map, PolylineOptions routeOptions, FNMapView mapView, PinFilter bounds) {
        this.owner = owner;
        this.controller = map;
        this.polylineOptions = routeOptions;
        this.mapView = mapView;
        this.pinFilter = bounds;
    }

    @Override
    public void run() {
        try {
            // The static route stays on screen for five seconds before it is cleared. An
            // interruption is printed and the run goes on.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Removes the static drawing so the animated line can rebuild the route from nothing.
        MyApplication.post(new ClearMap(this));

        // One-based index of the current point, used for the first-point check and the percentage.
        int progress = 1;
        for (final GeoPoint point : owner.interpolatedPoints) {
            // Polls the flag once a second. Each pass posts EnableMapGestures again, so gestures
            // stay on for the whole pause.
            while (owner.paused) {
                MyApplication.post(new EnableMapGestures(this));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Back to playing: gestures are turned off and owner.zoom is read again from the
            // camera, which the delay table below uses.
            MyApplication.post(new DisableMapGestures(this));
            MyApplication.post(new UpdateZoom(this));

            // Only the first point gets an animated move with the speed-based zoom, followed by a
            // one-second wait before the loop goes on.
            if (progress == 1) {
                MyApplication.post(new MoveCameraToPoint(this, point, 0));

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Progress is a percentage. Under 100 points it only jumps from 0 to 100 at the last
            // point. For example, with 250 points, point 125 shows 50.
            if (owner.interpolatedPoints.size() < 100) {
                if (progress == owner.interpolatedPoints.size()) {
                    owner.progressBar.setProgress(100);
                } else {
                    owner.progressBar.setProgress(0);
                }
            } else {
                // With 250 points, point 1 gives 0 (100 / 250) and point 250 gives 100.
                owner.progressBar.setProgress(progress * 100 / owner.interpolatedPoints.size());
            }

            // A zero latitude or longitude marks a route break, as in drawRoute. Such points are
            // not drawn and end the current animated segment.
            if (point.latitude != 0 && point.longitude != 0) {
                MyApplication.post(new AddRoutePoint(this, point));

                MyApplication.post(new MoveMarker(this, point));
                try {
                    // Milliseconds to wait after this point, chosen from owner.zoom and the speed
                    // label. For any one label the delay never drops as zoom rises, and 0.5x waits
                    // at least as long as 1.0x, which waits at least as long as 2.0x. A label a
                    // band doesn't list, such as 0.5x at zoom 14 to 15 or 1.0x at 16, waits 20.
                    // Example: zoom 17.4 at 1.0x falls in the up-to-18 band and waits 50.
                    long playbackRate;
                    // 依縮放等級調整播放速度

                    if (owner.zoom <= 12) {
                        if (owner.delayText.getText().equals("0.5x")) {
                            playbackRate = 15;
                        } else if (owner.delayText.getText().equals("1.0x")) {
                            playbackRate = 13;
                        } else if (owner.delayText.getText().equals("2.0x")) {
                            playbackRate = 12;
                        } else {
                            playbackRate = 20;
                        }

                    } else if (owner.zoom <= 13) {
                        if (owner.delayText.getText().equals("0.5x")) {
                            playbackRate = 15;
                        } else if (owner.delayText.getText().equals("1.0x")) {
                            playbackRate = 13;
                        } else if (owner.delayText.getText().equals("2.0x")) {
                            playbackRate = 12;
                        } else {
                            playbackRate = 20;
                        }

                    } else if (owner.zoom <= 14) {
                        if (owner.delayText.getText().equals("1.0x")) {
                            playbackRate = 15;
                        } else if (owner.delayText.getText().equals("2.0x")) {
                            playbackRate = 12;
                        } else {
                            playbackRate = 20;
                        }

                    } else if (owner.zoom <= 15) {
                        if (owner.delayText.getText().equals("1.0x")) {
                            playbackRate = 15;
                        } else if (owner.delayText.getText().equals("2.0x")) {
                            playbackRate = 12;
                        } else {
                            playbackRate = 20;
                        }

                    } else if (owner.zoom <= 16) {
                        if (owner.delayText.getText().equals("0.5x")) {
                            playbackRate = 25;
                        } else if (owner.delayText.getText().equals("2.0x")) {
                            playbackRate = 15;
                        } else {
                            playbackRate = 20;
                        }

                    } else if (owner.zoom <= 17) {
                        if (owner.delayText.getText().equals("0.5x")) {
                            playbackRate = 60;
                        } else if (owner.delayText.getText().equals("1.0x")) {
                            playbackRate = 45;
                        } else if (owner.delayText.getText().equals("2.0x")) {
                            playbackRate = 25;
                        } else {
                            playbackRate = 20;
                        }

                    } else if (owner.zoom <= 18) {
                        if (owner.delayText.getText().equals("0.5x")) {
                            playbackRate = 70;
                        } else if (owner.delayText.getText().equals("1.0x")) {
                            playbackRate = 50;
                        } else if (owner.delayText.getText().equals("2.0x")) {
                            playbackRate = 30;
                        } else {
                            playbackRate = 20;
                        }
                    } else if (owner.zoom <= 19) {
                        if (owner.delayText.getText().equals("0.5x")) {
                            playbackRate = 90;
                        } else if (owner.delayText.getText().equals("1.0x")) {
                            playbackRate = 70;
                        } else if (owner.delayText.getText().equals("2.0x")) {
                            playbackRate = 50;
                        } else {
                            playbackRate = 20;
                        }
                    } else {
                        if (owner.delayText.getText().equals("0.5x")) {
                            playbackRate = 120;
                        } else if (owner.delayText.getText().equals("1.0x")) {
                            playbackRate = 100;
                        } else if (owner.delayText.getText().equals("2.0x")) {
                            playbackRate = 80;
                        } else {
                            playbackRate = 20;
                        }
                    }

                    // This sleep alone sets the pace; the loop never waits for the posted steps to
                    // run.
                    Thread.sleep(playbackRate);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // At a break, a new empty list is set and the overlay is dropped, so the next
                // AddRoutePoint starts a separate polyline and the gap is not joined.
                MyApplication.post(new Runnable() {
                    @Override
                    public void run() {
                        owner.routePoints = new ArrayList<GeoPoint>();
                        owner.routeOverlay = null;
                    }
                });
            }
            // Counts every point, breaks included, so the percentage reaches 100.
            progress++;
        }

        // After the last point, the whole route is framed and the thread waits 2.5 seconds before
        // stopping any recording.
        MyApplication.post(new FitRouteBounds(this));

        try {
            Thread.sleep(2500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Recording stops only when a recorder exists and projectionGranted is set. ShowSaveToast
        // then clears the flag and resets the record icon.
        if (MainActivity.recorder != null && MainActivity.projectionGranted) {
            MainActivity.recorder.stopRecording();
            MyApplication.post(new ShowSaveToast(this));
        }

        // finished makes the pause button restart playback. paused is reset so a later run doesn't
        // start inside the pause loop.
        MyApplication.post(new ResetPlaybackUi(this));
        owner.finished = true;
        owner.paused = false;
    }
}
