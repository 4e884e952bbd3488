/*
 * Runs on the main looper after a MissionsClusterTask pass finishes. It replaces the mission
 * layer's items with the filtered markers, re-clusters them, shows the mission pager only when
 * exactly one mission is selected in the layer, and redraws the route.
 */
package com.alrivel.doweing.action.map;

import android.view.View;

import com.alrivel.doweing.util.ThreadChecker;

class MissionsClusterDoneTask implements Runnable {
    final MissionsClusterTask task;

    MissionsClusterDoneTask(MissionsClusterTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ThreadChecker.Trace logger = ThreadChecker.startTrace();
        this.task.layer.setClustered(false);
        this.task.layer.clearItems();
        this.task.layer.addItems(this.task.missions);
        this.task.layer.cluster();
        task.fragment.missionPager.setVisibility(task.layer.getSelectedItems().size() == 1 ?
                View.VISIBLE : View.INVISIBLE);
        task.fragment.updateRoute();

        logger.log(GroupChallengeMapFragment.TAG, "missionsCluster");
    }
}
