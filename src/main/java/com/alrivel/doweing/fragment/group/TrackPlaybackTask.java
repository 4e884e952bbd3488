/*
 * Plays one route's points on a background thread. After a start delay and a wait for the activity
 * to be resumed, it posts main-thread tasks that clear the map, capture the zoom and tag pin
 * markers with point indexes, and it blocks until tagging is done. It then walks the points in
 * order, posting camera, avatar and polyline tasks, setting the progress bar and sleeping a delay
 * picked from the zoom and the speed label; at a tagged pin it stops to show the pin's popup. A
 * zero latitude or longitude marks a gap. When the walk ends it sets routeReady, which the
 * player's route loop polls.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.challenge.Pin;

import java.util.ArrayList;
import java.util.Map;

class TrackPlaybackTask implements Runnable {
    final TrackingMapPlayer player;
    final MapController controller;
    /**
     * Points of this route, including interpolated ones; this is a raw list, so each element is
     * cast to GeoPoint.
     */
    final ArrayList points;
    /**
     * Options that AddRoutePointTask turns into the overlay on a segment's first point.
     */
    final PolylineOptions polyline;
    final FNMapView mapView;
    /**
     * Bounds of every drawn route, fitted by FitBoundsTask at the end.
     */
    final PinFilter bounds;

    TrackPlaybackTask(TrackingMapPlayer player, MapController controller, ArrayList points, PolylineOptions polyline, FNMapView mapView, PinFilter bounds) {
        this.player = player;
        this.controller = controller;
        this.points = points;
        this.polyline = polyline;
        this.mapView = mapView;
        this.bounds = bounds;
    }

    @Override
    public void run() {
        // Stays 0 in this method, so every camera task posted here gets bearing 0.
        float bearingValue = 0;
        // True right after a gap point, so the next point re-zooms through ZoomAndMoveTask and
        // waits 3 seconds.
        boolean skipping = false;

        // Keeps the outer loop polling until the activity is resumed; the loop body then runs once
        // and clears this flag.
        boolean sleeping = true;

        try {
            // The first route of a replay (step 1) waits 4 seconds before starting; later routes
            // wait 1 second.
            if (player.playbackStep == 1) {
                Thread.sleep(4000);
            } else {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        while (sleeping) {
            // The record button clears resumed while screen capture is requested; playback holds
            // here, polling each second.
            if (!MainActivity.resumed) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                continue;
            }

            sleeping = false;

            // ClearRouteTask re-adds the pin markers with index 0, which CountPinsTask then tags.
            MyApplication.runOnMainThread(new ClearRouteTask(this));

            MyApplication.runOnMainThread(new CaptureZoomTask(this));

            // Starts at 1 to match the 1-based index below; CountPinsTask leaves it at the point
            // count plus one.
            final int[] counter = {1};

            MyApplication.runOnMainThread(new CountPinsTask(this, counter));

            // Polls each second until tagging finishes; e.g. 250 points need the counter at 251.
            // An empty list passes at once, since 1 is not at most 0.
            while (counter[0] <= points.size()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // 1-based position of the current point, compared with the indexes CountPinsTask
            // stored.
            int index = 1;

            for (Object object : points) {
                GeoPoint point = (GeoPoint) object;

                // Ends the walk once close() has dropped the map view, the player is stopped, or
                // the popup is gone.
                if (player.mapView == null || player.stopped || !player.isShowing()) {
                    break;
                }

                // Holds during screen-capture setup, as the outer loop does.
                while (!MainActivity.resumed) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // While paused, PlaybackStartTask is reposted each second, keeping gestures and
                // pin taps available.
                while (player.paused) {
                    MyApplication.runOnMainThread(new PlaybackStartTask(this));

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Relocks gestures and marker taps, undoing PlaybackStartTask after a pause.
                MyApplication.runOnMainThread(new GesturesResumeTask(this));

                final float bearingFinal = bearingValue;
                // Rereads the zoom on each point, so a zoom the user set while paused is kept by
                // the next camera moves.
                MyApplication.runOnMainThread(new RefreshZoomTask(this));

                // The first point and the first point after a gap get a speed-based zoom; the wait
                // is 1 second, or 3 seconds after a gap.
                if (index == 1 || skipping) {
                    MyApplication.runOnMainThread(new ZoomAndMoveTask(this, point, bearingFinal));
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (skipping) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Computed after the check above, so a gap point affects the next point, which
                // then re-zooms.
                skipping = point.lat == 0 || point.lng == 0;

                MyApplication.runOnMainThread(new AvatarImageTask(this));

                int progress;

                // Under 100 points, the bar shows 0 until the last point. Otherwise, with 400
                // points for example, point 200 shows 50.
                if (points.size() < 100) {
                    progress = (index == points.size()) ? 100 : 0;
                } else {
                    progress = index * 100 / points.size();
                }

                player.progressBar.setProgress(progress);

                if (point.lat != 0 && point.lng != 0) {
                    // True when any pin marker carries this point's index.
                    Boolean isPin = false;

                    for (Map.Entry<MapMarker, Integer> m : player.markerIndex.entrySet()) {
                        MapMarker mk = m.getKey();

                        if (m.getValue() == index) {
                            isPin = true;
                        }
                    }

                    // The line is extended before the pin check, so it reaches a pin before that
                    // pin is highlighted.
                    MyApplication.runOnMainThread(new AddRoutePointTask(this, point));

                    if (isPin) {
                        // One-slot holder that PinHighlightTask fills on the main thread and
                        // PinInfoShowTask reads.
                        final Pin[] pins = new Pin[1];

                        MyApplication.runOnMainThread(new PinHighlightTask(this, index, pins, point, bearingFinal));

                        // Waits 2 seconds between highlighting the pin and opening its popup.
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // close() may have run during the wait and cleared mapView.
                        if (player.mapView == null) {
                            break;
                        }

                        MyApplication.runOnMainThread(new PinInfoShowTask(this, pins));

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Playback holds while the pin popup is open, checking every 3 seconds.
                        while (player.infoPopup != null && player.infoPopup.isShowing()) {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        MyApplication.runOnMainThread(new AvatarShowTask(this));

                        MyApplication.runOnMainThread(new ResetMarkersTask(this));

                        // Incremented here because continue skips the increment at the end of the
                        // loop.
                        index++;

                        continue;
                    }

                    // An ordinary point: the camera jumps there, then the thread sleeps a short
                    // delay.
                    MyApplication.runOnMainThread(new MoveCameraTask(this, point, bearingFinal));

                    try {
                        long delay;

                        // Delay in milliseconds from the zoom band and the exact speed label text;
                        // e.g. zoom 17.5 with 1.0x falls in the at-most-18 band and sleeps 50. A
                        // label that a band does not check gives 20, e.g. 0.5x at zoom 14.
                        if (player.zoomLevel <= 12) {
                            if (player.delayText.getText().equals("0.5x")) {
                                delay = 15;
                            } else if (player.delayText.getText().equals("1.0x")) {
                                delay = 13;
                            } else if (player.delayText.getText().equals("2.0x")) {
                                delay = 12;
                            } else {
                                delay = 20;
                            }
                        } else if (player.zoomLevel <= 13) {
                            if (player.delayText.getText().equals("0.5x")) {
                                delay = 15;
                            } else if (player.delayText.getText().equals("1.0x")) {
                                delay = 13;
                            } else if (player.delayText.getText().equals("2.0x")) {
                                delay = 12;
                            } else {
                                delay = 20;
                            }
                        } else if (player.zoomLevel <= 14) {
                            if (player.delayText.getText().equals("1.0x")) {
                                delay = 15;
                            } else if (player.delayText.getText().equals("2.0x")) {
                                delay = 12;
                            } else {
                                delay = 20;
                            }
                        } else if (player.zoomLevel <= 15) {
                            if (player.delayText.getText().equals("1.0x")) {
                                delay = 15;
                            } else if (player.delayText.getText().equals("2.0x")) {
                                delay = 12;
                            } else {
                                delay = 20;
                            }
                        } else if (player.zoomLevel <= 16) {
                            if (player.delayText.getText().equals("0.5x")) {
                                delay = 25;
                            } else if (player.delayText.getText().equals("2.0x")) {
                                delay = 15;
                            } else {
                                delay = 20;
                            }
                        } else if (player.zoomLevel <= 17) {
                            if (player.delayText.getText().equals("0.5x")) {
                                delay = 60;
                            } else if (player.delayText.getText().equals("1.0x")) {
                                delay = 45;
                            } else if (player.delayText.getText().equals("2.0x")) {
                                delay = 25;
                            } else {
                                delay = 20;
                            }
                        } else if (player.zoomLevel <= 18) {
                            if (player.delayText.getText().equals("0.5x")) {
                                delay = 70;
                            } else if (player.delayText.getText().equals("1.0x")) {
                                delay = 50;
                            } else if (player.delayText.getText().equals("2.0x")) {
                                delay = 30;
                            } else {
                                delay = 20;
                            }
                        } else if (player.zoomLevel <= 19) {
                            if (player.delayText.getText().equals("0.5x")) {
                                delay = 90;
                            } else if (player.delayText.getText().equals("1.0x")) {
                                delay = 70;
                            } else if (player.delayText.getText().equals("2.0x")) {
                                delay = 50;
                            } else {
                                delay = 20;
                            }
                        } else {
                            if (player.delayText.getText().equals("0.5x")) {
                                delay = 120;
                            } else if (player.delayText.getText().equals("1.0x")) {
                                delay = 100;
                            } else if (player.delayText.getText().equals("2.0x")) {
                                delay = 80;
                            } else {
                                delay = 20;
                            }
                        }

                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Gap point: the next non-gap point starts a new overlay from an empty list,
                    // leaving the finished segment on the map.
                    MyApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            player.routePoints = new ArrayList<>();
                            player.routeOverlay = null;
                        }
                    });
                }

                index++;
            }

            // The avatar is hidden however the walk ended.
            MyApplication.runOnMainThread(new AvatarHideTask(this));

            // A stopped player keeps its camera where it is.
            if (!player.stopped) {
                MyApplication.runOnMainThread(new FitBoundsTask(this));
            }

            // Set on every exit from the walk, including breaks, so the route loop in drawRoute
            // moves on.
            player.routeReady = true;
        }
    }

}
