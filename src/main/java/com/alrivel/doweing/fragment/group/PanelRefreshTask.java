/*
 * Posted by MediaListApplyTask after a list is applied; asks the media panel to load speed-cam
 * addresses.
 */
package com.alrivel.doweing.fragment.group;

class PanelRefreshTask implements Runnable {

    final MediaListApplyTask applyTask;

    PanelRefreshTask(MediaListApplyTask applyTask) {
        this.applyTask = applyTask;
    }

    @Override
    public void run() {
        this.applyTask.loadTask.panel.loadSpeedCamAddresses();
    }
}
