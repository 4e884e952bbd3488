/*
 * Stores the camera's current zoom plus one on the popup, for MoveCameraRunnable to use during the
 * replay.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.CameraPosition;

class UpdateZoomRunnable implements Runnable {

	final RouteAnimator animator;

	UpdateZoomRunnable(RouteAnimator animator) {
		this.animator = animator;
	}

	public void run() {
		CameraPosition cameraPosition = animator.controller.getCameraPosition();
		animator.popup.zoomLevel = cameraPosition.zoom + 1;
	}

}
