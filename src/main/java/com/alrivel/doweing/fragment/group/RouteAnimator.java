/*
 * Runs on the worker thread that drawRoute starts, so it only sleeps and loops. Each map change
 * goes through MyApplication.post as a runnable: clear, zoom update, then one point add and one
 * camera move per valid point, and finally a fit to bounds. The popup's routePoints, routeOverlay
 * and zoomLevel are shared with those runnables.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.LatLngBounds;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.MyApplication;

import java.util.ArrayList;

// Replays the route on the map point by point after a short delay.
class RouteAnimator implements Runnable {

	final MapController controller;
	final TrackingInfoPopup2 popup;
	final PolylineOptions options;
	/**
	 * Raw list of GeoPoint; each element is cast as the loop reads it.
	 */
	final ArrayList points;
	final FNMapView mapView;
	final LatLngBounds bounds;

	RouteAnimator(TrackingInfoPopup2 popup, MapController controller, ArrayList points, PolylineOptions options,
			FNMapView mapView, LatLngBounds bounds) {
		this.popup = popup;
		this.controller = controller;
		this.points = points;
		this.options = options;
		this.mapView = mapView;
		this.bounds = bounds;
	}

	public void run() {

		try {
			// If interrupted, the stack trace is printed and the replay continues anyway.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		MyApplication.post(new ClearMapRunnable(this));

		float progress = 0f;
		MyApplication.post(new UpdateZoomRunnable(this));
		for (Object point1 : points) {
			GeoPoint point = (GeoPoint) point1;
			// A point with either coordinate zero is a break. Instead of drawing it, the branch
			// below resets the shared segment state so the next valid point starts a new polyline.
			if (point.latitude != 0 && point.longitude != 0) {
				MyApplication.post(new AddRoutePointRunnable(this, point));

				MyApplication.post(new MoveCameraRunnable(this, point, progress));

				progress += 0.05;

				try {
					// A 25 ms pause per drawn point paces the replay at about 40 points per
					// second.
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} else {
				popup.routePoints = new ArrayList<>();
				popup.routeOverlay = null;
			}
		}

		MyApplication.post(new FitRouteRunnable(this));
	}
	
}
