/*
 * Animates the camera so the whole route bounds fit the map view, with a margin based on the view
 * size.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.CameraUpdateFactory;

class FitRouteRunnable implements Runnable {

	final RouteAnimator animator;

	FitRouteRunnable(RouteAnimator animator) {
		this.animator = animator;
	}

	public void run() {
		int screenWidth = animator.mapView.getWidth();
		int screenHeight = animator.mapView.getHeight();
		int minScreen = screenWidth > screenHeight ? screenHeight : screenWidth;
		// The margin is one fifth of the shorter side. For a 1080×720 view, that is 720 / 5 = 144
		// pixels.
		int padding = minScreen / 5;

		animator.controller.animateCamera(CameraUpdateFactory.newLatLngBounds(animator.bounds, padding));
	}

}
