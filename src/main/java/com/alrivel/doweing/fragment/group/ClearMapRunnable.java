/*
 * Clears every overlay from the map; RouteAnimator posts this before a replay starts.
 */
package com.alrivel.doweing.fragment.group;

class ClearMapRunnable implements Runnable {

	final RouteAnimator animator;

	ClearMapRunnable(RouteAnimator animator) {
		this.animator = animator;
	}

	public void run() {

		animator.controller.clear();
	}

}
