/*
 * Moves the camera instantly to one replay point and applies the popup's zoom, a tilt of 80 and a
 * bearing taken from the replay progress.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;

class MoveCameraRunnable implements Runnable {

	final RouteAnimator animator;
	final GeoPoint point;
	final float progress;

	MoveCameraRunnable(RouteAnimator animator, GeoPoint point, float progress) {

		this.animator = animator;
		this.point = point;
		this.progress = progress;
	}

	public void run() {

		CameraPosition.Builder cp = new CameraPosition.Builder();
		cp.target(point);
		// zoomLevel is written earlier by UpdateZoomRunnable as the camera zoom plus one.
		cp.zoom(animator.popup.zoomLevel);
		// progress grows by 0.05 per drawn point. After 20 points the bearing is 1.0 degree.
		cp.bearing(progress);
		cp.tilt(80);
		CameraPosition cameraPosition = cp.build();

		animator.controller.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

}
