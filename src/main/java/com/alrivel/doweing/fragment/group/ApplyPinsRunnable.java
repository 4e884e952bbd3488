/*
 * Applies a list of cluster items built by RefreshPinsTask to the panel's adapter and views on the
 * UI thread. It does nothing if the panel's mLoadVersion has changed since the task was created,
 * so results from a superseded refresh are dropped. It updates the empty view and pin count, sets
 * the grid's span count, and may scroll to the first item the listener reports as pinned. It then
 * sizes the content frame for the current panel state, hides the progress frame, runs onDone only
 * when no scroll target was chosen, and posts a follow-up that starts location preloading for the
 * visible rows.
 */
package com.alrivel.doweing.fragment.group;

import android.view.View;
import android.view.ViewGroup;

import com.alrivel.doweing.R;
import com.alrivel.doweing.fragment.group.item.ClusterItem;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

class ApplyPinsRunnable implements Runnable
{
	final  RefreshPinsTask task;
	final ArrayList pins;

	ApplyPinsRunnable(final RefreshPinsTask task, final ArrayList pins)
	{
		this.task = task;
		this.pins = pins;
	}

	@Override
	public void run()
	{
		// refreshItems increments mLoadVersion each time it starts a task, so a mismatch means a
		// newer refresh is pending and this result must not overwrite it.
		if (task.version != task.panel.mLoadVersion)
			return;

		int select = -1;
		if (task.panel.mFilter == GroupClusterSlidingUpPanel.FILTER_POINTS)
		{
			// A task started with null items, from a mode switch or a panel state change, leaves
			// the adapter's current items and the count untouched; only the layout settings below
			// are applied again.
			if (task.items != null)
			{
				if (pins.size() > 0)
				{
					task.panel.mEmptyContainer.setVisibility(View.GONE);
				}
				else
				{
					task.panel.mEmptyIcon.setImageResource(R.drawable.icon_pin_empty);
					task.panel.mEmptyTitle.setText(R.string.list_pin_empty_title);
					task.panel.mEmptyContainer.setVisibility(View.VISIBLE);
				}
				task.panel.mAdapter.setItems(pins);
				task.panel.mPinCount.setText(String.valueOf(pins.size()));
			}

			// one column as a list, two as a grid
			if (task.panel.mDisplayMode == GroupClusterSlidingUpPanel.DISPLAY_AS_LIST)
			{
				task.panel.mLayoutManager.setSpanCount(1);
			}
			else
			{
				task.panel.mLayoutManager.setSpanCount(2);
			}

			// 1 is RecyclerView's vertical orientation, so both list and grid scroll vertically.
			task.panel.mLayoutManager.setOrientation(1);
			task.panel.mAdapter.notifyDataSetChanged();

			// Only the first adapter item whose pin id the listener reports through hasPin is
			// used; later matches are ignored.
			if (task.scrollToSelected)
			{
				ArrayList<ClusterItem> items = task.panel.mAdapter.getItems();

				for (int i = 0; i < items.size(); i++)
				{
					if (task.panel.mListener.hasPin(items.get(i).pin.getId()))
					{
						select = i;
						break;
					}
				}
			}
		}

		if (select != -1)
			task.panel.mLayoutManager.scrollToPositionWithOffset(select, 0);

		ViewGroup.LayoutParams params = task.panel.mContentFrame.getLayoutParams();
		if (task.panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
		{
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			task.panel.mContentFrame.setLayoutParams(params);

		}
		else if (task.panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED ||
				task.panel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)
		{
			// Collapsed and anchored states give the content about a quarter of the panel, e.g. a
			// 2000 px panel yields (int)(0.254 × 2000) = 508 px; other states such as HIDDEN or
			// DRAGGING leave the height unchanged.
			params.height = (int)(0.254f * task.panel.getHeight());
			task.panel.mContentFrame.setLayoutParams(params);
		}

		if (task.panel.mProgressFrame.getVisibility() != View.GONE)
			task.panel.mProgressFrame.setVisibility(View.GONE);

		// onDone (for example the filter switch's saved-position restore) runs only when no pinned
		// item was selected, so it cannot cancel the scroll to that item.
		if (select == -1)
		{
			if (task.onDone != null)
				task.onDone.run();
		}
		// Preloading is posted to run later on the UI thread instead of inside this pass.
		task.panel.mRecyclerView.post(new PostRunnable(this));

	}

	/**
	 * Deferred step that starts geocoding the visible rows, skipped if a newer refresh started
	 * after this one was posted.
	 */
	private static class PostRunnable implements Runnable
	{
		private final ApplyPinsRunnable parent;

		PostRunnable(final ApplyPinsRunnable parent)
		{
			this.parent = parent;
		}

		@Override
		public void run()
		{
			if (parent.task.version != parent.task.panel.mLoadVersion)
				return;
			parent.task.panel.loadVisibleLocations();
		}
	}
}
