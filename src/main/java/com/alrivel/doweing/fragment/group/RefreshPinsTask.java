/*
 * Builds the panel's ClusterItem list on a background thread. For each Pin it looks up the owner
 * among members, falling back to GroupInfo.fromId, and picks a ClusterItem factory by pin type.
 * The list is then sorted newest first by timestamp. If the panel's mLoadVersion changes while
 * items are being built, it returns without touching the UI; otherwise it hands the list to
 * ApplyPinsRunnable through runOnUiThread.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.fragment.group.item.ClusterItem;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.util.ThreadChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

class RefreshPinsTask extends BackgroundTask
{
	final GroupClusterSlidingUpPanel panel;
	/**
	 * Expected to hold Pin objects; null means the adapter's current items should be kept.
	 */
	final Collection items;
	final int version;
	/**
	 * May be null, in which case every item is built with a null owner.
	 */
	final Collection members;
	final boolean scrollToSelected;
	final Runnable onDone;

	RefreshPinsTask(final GroupClusterSlidingUpPanel panel, final Collection items, final int version, final Collection members, final boolean scrollToSelected, final Runnable onDone)
	{
		this.panel = panel;
		this.items = items;
		this.version = version;
		this.members = members;
		this.scrollToSelected = scrollToSelected;
		this.onDone = onDone;
	}

	@Override
	public void run()
	{
		ThreadChecker.Logger logger = ThreadChecker.newLogger();

		ArrayList<ClusterItem> pins = new ArrayList<ClusterItem>();

		if (panel.mFilter == GroupClusterSlidingUpPanel.FILTER_POINTS &&
				items != null)
		{
			for (Object item : items)
			{
				// Checked before each pin, so a newer refresh stops this one part way, and no
				// ApplyPinsRunnable is queued for it.
				if (version != panel.mLoadVersion)
					return;

				Pin pin = (Pin)item;
				GroupInfo user = null;
				if (members != null)
				{
					for (Member u : (Collection<Member>)members)
						if (pin.getUserId().longValue() == u.getId())
						{
							user = u;
							break;
						}
					// The fallback owner applies only when members were supplied but none matched
					// the pin's user id.
					if (user == null)
						user = GroupInfo.fromId(pin.getUserId().longValue());
				}

				ClusterItem cluster;
				// Check-in, audio guide and normal pins take the first certificate or null when
				// there is none; speed cam pins take no certificate.
				if (pin.getType() == GroupRoles.PinType.CHECK_IN)
				{
					ArrayList<Certificate> list = pin.getCertificates();
					cluster = ClusterItem.createCheckIn(
							(Pin)item, list.size() > 0 ? list.get(0) : null,
							user, GroupViewManager.getCheckInMembers(members, pin));
				}
				else if (pin.getType() == GroupRoles.PinType.AUDIO_GUIDE)
				{
					ArrayList<Certificate> list = pin.getCertificates();
					cluster = ClusterItem.createAudioGuide(
							(Pin)item, list.size() > 0 ? list.get(0) : null,
							user);
				}
				else if (pin.getType() == GroupRoles.PinType.SPEED_CAM)
					cluster =ClusterItem.createSpeedCam(pin,user);
				else
				{
					ArrayList<Certificate> list = pin.getCertificates();
					cluster = ClusterItem.createNormal(
							(Pin)item, list.size() > 0 ? list.get(0) : null,
							user);
				}
				pins.add(cluster);
			}

			// newest first
			Collections.sort(pins, new Comparator<ClusterItem>()
			{
				@Override
				public int compare(final ClusterItem first, final ClusterItem second)
				{
					// Arguments are swapped for descending order, e.g. timestamps 100 and 200 put
					// the 200 item first.
					return Long.compare(second.pin.getTimestamp(), first.pin.getTimestamp());
				}
			});
		}
		// Queued even when the filter is not FILTER_POINTS or items is null, with an empty list,
		// so layout, frame height and progress are still updated.
		runOnUiThread(new ApplyPinsRunnable(this, pins));

		logger.log(GroupClusterSlidingUpPanel.TAG, "refresh");
	}
}
