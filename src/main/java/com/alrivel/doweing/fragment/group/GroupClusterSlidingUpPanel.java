/*
 * A sliding-up panel that lists a group's pins in a RecyclerView as a one-column list or a
 * two-column grid. setData copies the caller's collections, and refreshItems updates the filter
 * and mode icons, increments mLoadVersion and starts a RefreshPinsTask. That task builds the items
 * off the main thread and hands them to ApplyPinsRunnable, and both check mLoadVersion so only the
 * newest refresh reaches the views. Once scrolling settles, loadVisibleLocations geocodes visible
 * pins on a worker thread, coordinated through mPreloading and mPreloadPass. Pin taps and menu
 * actions go to a ClusterListener, and each filter's scroll position is kept in mListStates and
 * carried through saved instance state.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.fragment.group.item.ClusterAdapter;
import com.alrivel.doweing.fragment.group.item.ClusterItem;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class GroupClusterSlidingUpPanel extends SlidingUpPanelLayout {
	static final String TAG = GroupClusterSlidingUpPanel.class.getSimpleName();

	// filter and display mode values
	static final int FILTER_POINTS = 2;
	static final int DISPLAY_AS_LIST = 0;
	static final int DISPLAY_AS_GRID = 1;

	/**
	 * Passed to the adapter and applied to the pin menu layout in showPinMenu.
	 */
	private AutoScaler mScaler;

	// ui - main
	RecyclerView mRecyclerView;
	GridLayoutManager mLayoutManager;
	ClusterAdapter mAdapter;

	// ui - empty
	LinearLayout mEmptyContainer;
	ImageView mEmptyIcon;
	TextView mEmptyTitle;

	// ui - filters
	private RelativeLayout mPinButton;
	private TextView mPinText;
	TextView mPinCount;
	private ImageView mPinIcon;
	private ImageView mModeSwitchIcon;

	private Group2 mGroup;

	private GroupInfo mCurrentUser;
	private Collection<Pin> mPoints;
	private Collection<Member> mPins;

	/**
	 * Maps a filter value to {first visible adapter position, pixel offset of that row's top or
	 * left edge}, used to restore a filter's scroll position.
	 */
	private SparseArray<int[]> mListStates;
	/**
	 * onClick treats 0 as "no filter chosen", so any filter value stored here must be nonzero.
	 */
	int mFilter;
	int mDisplayMode;

	/**
	 * Read by RefreshPinsTask and ApplyPinsRunnable to detect that a newer refresh has started;
	 * only refreshItems increments it.
	 */
	int mLoadVersion;
	FrameLayout mContentFrame;
	FrameLayout mProgressFrame;

	ClusterListener mListener;
	/**
	 * Volatile because the worker thread in loadVisibleLocations reads and writes these alongside
	 * the UI thread.
	 */
	private volatile boolean mPreloading;
	private volatile int mPreloadPass;

	public GroupClusterSlidingUpPanel(Context context) {
		this(context, null);
	}

	public GroupClusterSlidingUpPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GroupClusterSlidingUpPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPoints = new ArrayList<Pin>();
		mPins = new ArrayList<Member>();
		mListStates = new SparseArray<int[]>();

		mFilter = FILTER_POINTS;
		mDisplayMode = DISPLAY_AS_LIST;

		mLoadVersion = 0;
		mPreloading = false;

		// UI Init
		mScaler = new AutoScaler(context, 1080, 1920, 0);
		LayoutInflater mInflater = LayoutInflater.from(context);

		View view = mInflater.inflate(R.layout.view_group_cluster_sliding_up, null, false);
		addView(view);
		setDragView(view);
		setPanelHeight(0);

		// In layout previews the constructor stops after inflating, so every view field, the
		// layout manager and the adapter stay null.
		if (isInEditMode()) return;

		// ui - main
		mPinButton = (RelativeLayout)view.findViewById(R.id.rl_pin);
		mEmptyContainer = (LinearLayout)view.findViewById(R.id.ll_content_empty);
		mPinIcon = (ImageView)view.findViewById(R.id.img_pin);
		mModeSwitchIcon = (ImageView)view.findViewById(R.id.img_mode_switch);
		mEmptyIcon = (ImageView)view.findViewById(R.id.img_content_empty);
		mPinText = (TextView)view.findViewById(R.id.txt_pin);
		mRecyclerView = (RecyclerView)view.findViewById(R.id.rv_main);
		mEmptyTitle = (TextView)view.findViewById(R.id.txt_content_empty);
		mPinCount = (TextView)view.findViewById(R.id.txt_pin_count);
		mContentFrame = (FrameLayout)view.findViewById(R.id.fl_content);
		mProgressFrame = (FrameLayout)view.findViewById(R.id.fl_progress);

		// Starts with one span; ApplyPinsRunnable switches between one and two spans according to
		// mDisplayMode.
		mLayoutManager = new GridLayoutManager(getContext(), 1);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.addOnScrollListener(mScrollListener);

		ClusterAdapter.ClusterCallback adapterCallback = new ClusterAdapter.ClusterCallback() {
			@Override
			public void onPinLongClick(Pin pin) {
			}

			@Override
			public void onPinClick(Pin pin) {
				if (mListener != null)
					mListener.onPinClick(GroupClusterSlidingUpPanel.this, pin);
				// Rebinds all rows so any display that depends on the listener's hasPin answer
				// reflects the click.
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onPinMoreClick(Pin pin) {
				showPinMenu(pin);
			}

			@Override
			public boolean hasPin(long point_ref) {
				return mListener != null && mListener.hasPin(point_ref);
			}
		};
		mAdapter = new ClusterAdapter(mScaler, adapterCallback);
		mRecyclerView.setAdapter(mAdapter);
		setScrollableView(mRecyclerView);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		mPinButton.setOnClickListener(mClickListener);
		mModeSwitchIcon.setOnClickListener(mClickListener);
	}

	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stays 0 for the mode switch, which sends control to the else branch: a refresh with
			// null collections that re-applies the layout without replacing the items.
			int filter = 0;
			switch (v.getId()) {
				case R.id.rl_pin:
					filter = FILTER_POINTS;
					break;
				case R.id.img_mode_switch:
					mDisplayMode = mDisplayMode == DISPLAY_AS_LIST ? DISPLAY_AS_GRID : DISPLAY_AS_LIST;
			}

			if (filter != 0) {
				// Tapping the active filter scrolls to the top and drops its saved position, so a
				// later return to it starts at position 0.
				if (filter == mFilter) {
					mRecyclerView.smoothScrollToPosition(0);
					mListStates.remove(mFilter);
				} else {
					// Saves the outgoing filter's position before switching, e.g. first visible
					// row 5 with its top edge at -40 px is stored as {5, -40}.
					int scroll_pos = mLayoutManager.findFirstVisibleItemPosition();
					int scroll_off;
					if (mLayoutManager.getOrientation() == LinearLayoutManager.VERTICAL)
						scroll_off = mLayoutManager.getChildCount() > 0 ? mLayoutManager.getDecoratedTop(mLayoutManager.getChildAt(0)) : 0;
					else
						scroll_off = mLayoutManager.getChildCount() > 0 ? mLayoutManager.getDecoratedLeft(mLayoutManager.getChildAt(0)) : 0;
					mListStates.put(mFilter, new int[] { scroll_pos, scroll_off });
					mFilter = filter;

					if (mProgressFrame.getVisibility() != View.VISIBLE)
						mProgressFrame.setVisibility(View.VISIBLE);

					// The callback restores the new filter's saved position or the top;
					// ApplyPinsRunnable skips it when it scrolls to a pinned item instead.
					refreshItems(mPoints, mPins, true, new Runnable() {
						@Override
						public void run() {
							int[] pos = mListStates.get(mFilter);
							if (pos != null)
								mLayoutManager.scrollToPositionWithOffset(pos[0], pos[1]);
							else
								mLayoutManager.scrollToPositionWithOffset(0, 0);
						}
					});
				}
			} else
				refreshItems(null, null, true, null);
		}
	};

	/**
	 * Requires setData to have run, since mCurrentUser and mGroup are read here. Edit and delete
	 * get listeners only when the pin's owner is the current user; otherwise they stay visible but
	 * grayed out and do nothing.
	 */
	private void showPinMenu(final Pin pin) {

		final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin_more_circle, null);
		mScaler.scaleView(view);
		dialog.setContentView(view);

		TextView txtEdit = (TextView)view.findViewById(R.id.txt_edit);
		TextView txtResend = (TextView)view.findViewById(R.id.txt_resend);
		TextView txtDelete = (TextView)view.findViewById(R.id.txt_delete);
		TextView txtShare = (TextView)view.findViewById(R.id.txt_share);
		TextView txtCancel = (TextView)view.findViewById(R.id.txt_cancel);

		txtEdit.setVisibility(VISIBLE);
		txtResend.setVisibility(View.GONE);
		txtShare.setVisibility(VISIBLE);
		txtDelete.setVisibility(VISIBLE);

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// Stretches the dialog content to the full screen width so the bottom-gravity window spans
		// the display.
		layoutParams.width = getResources().getDisplayMetrics().widthPixels;

		view.setLayoutParams(layoutParams);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().
				setWindowAnimations(R.style.BottomDialog_Animation);
		dialog.show();

		if (pin.getUserId().equals(mCurrentUser.getId())) {
			txtEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThreadChecker.assertMainThread();
					if (mListener != null)
						mListener.onPinEdit(GroupClusterSlidingUpPanel.this, pin);
					dialog.dismiss();
				}
			});
			txtDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThreadChecker.assertMainThread();
					if (mListener != null)
						mListener.onPinDelete(GroupClusterSlidingUpPanel.this, pin);
					dialog.dismiss();
				}
			});
		} else {
			txtDelete.setTextColor(getResources().getColor(R.color.dw_gray5));
			txtEdit.setTextColor(getResources().getColor(R.color.dw_gray5));
		}

		// A group pin in a SECRET group gets a grayed Share entry with no listener; every other
		// pin gets a working Share action.
		if (pin.getGroupId() != null && mGroup.getType() == GroupRoles.GroupType.SECRET)//type check
		{
			txtShare.setTextColor(getResources().getColor(R.color.dw_gray5));
		} else {
			txtShare.setVisibility(VISIBLE);
			txtShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThreadChecker.assertMainThread();
					if (mListener != null)
						mListener.onPinShare(GroupClusterSlidingUpPanel.this, pin);
					dialog.dismiss();
				}
			});
		}

		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ThreadChecker.assertMainThread();
				dialog.dismiss();
			}
		});
	}

	private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			// A drag ends the running geocoding pass, and coming to rest starts a new one for the
			// rows now on screen.
			if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
				stopPreloading();
			else if (newState == RecyclerView.SCROLL_STATE_IDLE)
				loadVisibleLocations();
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
		}
	};

	final void loadVisibleLocations() {
		// While a pass is running, further calls are ignored; stopPreloading clears the flag so
		// the next idle state can start a new pass.
		if (mAdapter.getItemCount() == 0 || mPreloading)
			return;
		int first = mLayoutManager.findFirstVisibleItemPosition();
		int last = mLayoutManager.findLastVisibleItemPosition();
		if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION)
			return;

		// The visible items are picked here on the main thread; the worker only geocodes them.
		final ArrayList<ClusterItem> pending = new ArrayList<ClusterItem>();
		final ArrayList<Integer> positions = new ArrayList<Integer>();
		// Only normal and audio guide pins without location text are queued, so rows already
		// filled, including those that got an empty string, are not geocoded again.
		for (int i = first; i <= last; i++) {
			ClusterItem item = mAdapter.getItem(i);
			if (item.type != ClusterItem.ItemType.TYPE_NORMAL_PIN &&
					item.type != ClusterItem.ItemType.TYPE_AUDIO_GUIDE_PIN)
				continue;
			if (item.locationText == null) {
				pending.add(item);
				positions.add(i);
			}
		}
		mPreloading = true;
		// The pass number is captured so the worker can tell whether stopPreloading or a newer
		// pass has ended it.
		final int pass = ++mPreloadPass;
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < pending.size(); i++) {
					final ClusterItem item = pending.get(i);
					// Once stopPreloading ends this pass, or the adapter reports busy, the
					// remaining positions are skipped rather than geocoded.
					if (pass != mPreloadPass || mAdapter.isBusy())
						continue;
					final String text = getLocationText(getContext(), item.pin);
					final int position = positions.get(i);
					// Adapter changes must happen on the UI thread, so the text and the rebind
					// are posted.
					mRecyclerView.post(new Runnable() {
						@Override
						public void run() {
							item.locationText = text;
							mAdapter.notifyItemChanged(position);
						}
					});
				}
				// An ended pass must not clear the flag of a newer one, e.g. pass 3 stopped
				// (counter 4) then pass 5 started: pass 3 finishing sees 3 ≠ 5 and leaves
				// mPreloading true.
				if (pass == mPreloadPass)
					mPreloading = false;
			}
		}).start();
	}

	/**
	 * Clears the flag and ends the running pass, which skips the rest of its positions.
	 */
	private void stopPreloading() {
		mPreloading = false;
		mPreloadPass++;
	}

	/**
	 * Must be called on the main thread. Null collections tell the task and ApplyPinsRunnable to
	 * keep the current adapter items; callback is passed on as the task's onDone.
	 */
	private void refreshItems(Collection<Pin> points, Collection<Member> pins, boolean scroll, Runnable callback) {
		ThreadChecker.assertMainThread();

		mModeSwitchIcon.setImageResource(mDisplayMode == DISPLAY_AS_LIST ? R.drawable.ic_basic_grid_dk_normal : R.drawable.ic_basic_list_dk_normal);

		mPinIcon.setImageResource(mFilter == FILTER_POINTS ? R.drawable.icon_my_favorite_listbar_pin_selected : R.drawable.icon_my_favorite_listbar_pin);
		mPinButton.setBackgroundResource(mFilter == FILTER_POINTS ? R.drawable.shadow_shape_pressed_bg : R.drawable.shadow_shape_bg);

		mPinText.setTextColor(getResources().getColor(mFilter == FILTER_POINTS ? R.color.dw_white : R.color.dw_gray3));
		mAdapter.setListMode(mDisplayMode == DISPLAY_AS_LIST);

		mLoadVersion++;
		new BackgroundTask2(new RefreshPinsTask(this, points, mLoadVersion, pins, scroll, callback)).start();
	}

	/**
	 * Runs a blocking Geocoder lookup, so it is called only from the preload worker thread.
	 * Returns the first result's admin area followed directly by its locality, with no separator;
	 * it returns an empty string for a null pin or location, no result, or an IOException.
	 */
	private String getLocationText(Context context, Pin pin) {
		StringBuilder sbStr = new StringBuilder("");
		if (pin != null) {
			GeoPoint pt = pin.getLocation();
			if (pt != null) {
				Geocoder gCoder = new Geocoder(context, Locale.getDefault());
				try {
					List<Address> list = gCoder.getFromLocation(pt.latitude, pt.longitude, 1);
					if (list != null && list.size() > 0) {
						Address address = list.get(0);
						sbStr.append("");
						sbStr.append(address.getAdminArea() != null ? address.getAdminArea() : "");//admin area, belike 市 or 州
						sbStr.append((address.getLocality() != null ? address.getLocality() : ""));//local, 區
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sbStr.toString();
	}

	public void removePoint(Pin pin) {
		// Refreshes only when the pin was actually present, and hides the panel once the last pin
		// is gone.
		if (mPoints.remove(pin)) {
			refreshItems(mPoints, mPins, false, null);
			if (mPoints.size() == 0)
				hidePanel();
		}
	}

	public void setData(Group2 group, GroupInfo current_user, Collection<Pin> points, Collection<Member> pins) {
		ThreadChecker.assertMainThread();

		mGroup = group;
		mCurrentUser = current_user;
		// The panel keeps its own copies, so later changes to the caller's collections do not
		// affect the list until the next setData.
		mPoints = new ArrayList<Pin>(points);
		mPins = new ArrayList<Member>(pins);

		refreshItems(mPoints, mPins, false, null);
	}

	public void showPoints(Group2 group, GroupInfo current_user, Collection<Pin> points, Collection<Member> pins) {
		setData(group, current_user, points, pins);
	}

	public void hidePanel() {
		ThreadChecker.assertMainThread();
		setPanelState(PanelState.HIDDEN);
	}

	public boolean isHidden() {
		return getPanelState() == PanelState.HIDDEN;
	}

	/**
	 * Returns true when the step was handled: EXPANDED goes to ANCHORED, COLLAPSED or ANCHORED
	 * goes to HIDDEN, and DRAGGING is consumed without change. Any other state, such as HIDDEN,
	 * returns false so the caller handles the back press.
	 */
	public boolean stepPanelState() {
		ThreadChecker.assertMainThread();

		final PanelState state = getPanelState();
		PanelState new_state;
		switch (state) {
			case EXPANDED:
				new_state = PanelState.ANCHORED;
				break;
			case COLLAPSED:
			case ANCHORED:
				new_state = PanelState.HIDDEN;
				break;
			case DRAGGING:
				return true;
			default:
				return false;
		}

		setPanelState(new_state);
		return true;
	}

	public boolean handleBackPressed() {
		return stepPanelState();
	}

	/**
	 * Returns a copy, so callers cannot change the panel's list.
	 */
	public ArrayList<Pin> getCurrentPoints() {
		return new ArrayList<Pin>(mPoints);
	}

	public void refreshAdapter() {
		ThreadChecker.assertMainThread();
		mAdapter.notifyDataSetChanged();
	}

	public void refreshPanel() {
		refreshAdapter();
	}

	public void refreshDistances() {
		refreshAdapter();
	}

	public void showPanel(){
		ThreadChecker.assertMainThread();
		// Opens only from HIDDEN; a panel already showing keeps its state.
		if(getPanelState() == PanelState.HIDDEN)
		{
			setPanelState(PanelState.ANCHORED);
		}
	}

	private SlidingUpPanelLayout.PanelSlideListener mSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
		@Override
		public void onPanelSlide(View panel, float slideOffset) {
		}

		@Override
		public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
			// A change out of HIDDEN does not refresh; any other change into COLLAPSED, ANCHORED
			// or EXPANDED refreshes with null collections so ApplyPinsRunnable resizes the content
			// frame for the new state.
			if (previousState == PanelState.HIDDEN)
				return;

			if (newState == PanelState.COLLAPSED || newState == PanelState.ANCHORED || newState == PanelState.EXPANDED) {
				refreshItems(null, null, false, null);
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The slide listener is registered only while attached and removed on detach, so state
		// changes are not handled while the view is off the window.
		addPanelSlideListener(mSlideListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		removePanelSlideListener(mSlideListener);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (changed) {
			int height = b - t;
			if (height != 0) {
				// The parallax offset is two sevenths of the laid-out height, e.g. 1400 px gives
				// 1400 × 2 / 7 = 400 px; a zero height leaves it unchanged.
				int parallax = height * 2 / 7;
				if (getParallaxOffset() != parallax)
					setParallaxOffset(parallax);
			}
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();

		bundle.putParcelable("superState", super.onSaveInstanceState());
		bundle.putInt("mDisplayMode", mDisplayMode);
		bundle.putInt("mFilter", mFilter);
		// mListStates is flattened into triples of filter, position and offset, e.g. {2: [5, -40]}
		// becomes [2, 5, -40].
		ArrayList<Integer> list_state = new ArrayList<Integer>();
		for (int i = 0; i < mListStates.size(); i++) {
			int filter = mListStates.keyAt(i);
			int[] pos = mListStates.valueAt(i);
			list_state.add(filter);
			list_state.add(pos[0]);
			list_state.add(pos[1]);
		}
		bundle.putIntegerArrayList("mListInstanceState", list_state);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		int mode, filter;
		boolean refresh = false;
		if (state instanceof Bundle) {
			Bundle b = (Bundle)state;

			mode = b.getInt("mDisplayMode");
			filter = b.getInt("mFilter");
			// Only a changed mode or filter triggers a refresh; the saved scroll states are merged
			// into mListStates without one.
			refresh = (mode != mDisplayMode || filter != mFilter);
			mDisplayMode = mode;
			mFilter = filter;

			ArrayList<Integer> list = b.getIntegerArrayList("mListInstanceState");
			if (list != null) {
				// Reads the triples written by onSaveInstanceState, three entries per filter.
				for (int i = 0; i < list.size(); i += 3) {
					int f = list.get(i);
					int[] pos = new int[] {
							list.get(i + 1),
							list.get(i + 2)
					};
					mListStates.put(f, pos);
				}
			}

			state = b.getParcelable("superState");
		}
		super.onRestoreInstanceState(state);
		if (refresh)
			refreshItems(mPoints, mPins, false, null);
	}

	/**
	 * hasPin is used both by the adapter callback and by ApplyPinsRunnable to choose a row to
	 * scroll to.
	 */
	public interface ClusterListener {
		void onPinClick(GroupClusterSlidingUpPanel panel, Pin pin);

		void onPinDelete(GroupClusterSlidingUpPanel panel, Pin pin);

		void onPinEdit(GroupClusterSlidingUpPanel panel, Pin pin);

		void onPinShare(GroupClusterSlidingUpPanel panel, Pin pin);

		boolean hasPin(long point_ref);
	}

	public void setListener(ClusterListener listener) {
		mListener = listener;
	}
}
