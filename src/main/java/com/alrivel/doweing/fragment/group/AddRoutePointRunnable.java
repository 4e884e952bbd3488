/*
 * Adds one replay point to the route polyline, which RouteAnimator shares with the popup.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.GeoPoint;

class AddRoutePointRunnable implements Runnable {

	final RouteAnimator animator;
	final GeoPoint point;

	AddRoutePointRunnable(RouteAnimator animator, GeoPoint point) {

		this.animator = animator;
		this.point = point;
	}

	@Override
	public void run() {

		// The first point after a reset creates the polyline from options. Every point is then
		// appended to routePoints, and the whole list is pushed to the overlay.
		if (animator.popup.routeOverlay == null) {
			animator.options.addPoint(point);
			animator.popup.routeOverlay = animator.controller.addPolyline(animator.options);
		}
		animator.popup.routePoints.add(point);
		animator.popup.routeOverlay.setPoints(animator.popup.routePoints);
	}
}
