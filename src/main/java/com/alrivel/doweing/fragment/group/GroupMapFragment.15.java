package com.alrivel.doweing.fragment.group;

import android.annotation.SuppressLint;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.LatLngBounds;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Position;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.ClosableDetailView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.manager.callback.ConfirmCallback;
import com.alrivel.doweing.manager.status.StatusInfo;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.popup.DetailViewBase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroupMapFragment extends BaseFragment {
	
	static final String TAG = GroupMapFragment.class.getSimpleName();
	
	private SessionManager sessionManager = SessionManager.getInstance();
	private AccountManager cacheManager = AccountManager.getInstance();
	private GpsManager locationManager = GpsManager.getInstance();
	ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
	private CacheManager preferenceManager = CacheManager.getInstance();
	private GroupViewManager clusterManager = GroupViewManager.getInstance();
	private AppDataStore dataStore = AppDataStore.getInstance();

	public static Group3 currentGroup;
	GroupInfo groupInfo;
	private GroupPost selectedPost;

	HashMap<Long, Member> membersById = new HashMap<>();
	HashMap<Long, Pin> pinsById = new HashMap<>();
	HashMap<Long, Chat> messagesById = new HashMap<>();
	private HashMap<Long, Chat> bulletinItemsById = new HashMap<>();
	HashMap<Long, Drawing> drawings = new HashMap<>();
 	HashMap<Long, Route> routesById = new HashMap<>();
	HashMap<Long, GroupPost> postsById = new HashMap<>();

	ArrayList<Route> routeList = new ArrayList<>();
	ArrayList<Drawing> drawingList = new ArrayList<>();

	private ArrayList<Pin> pinList;
	private HashMap<Long, MapMarker> pinMarkersById = new HashMap<>();
	private HashMap<Long, MapMarker> mediaAdapterMap = new HashMap<>();
	private HashMap<Long, MapMarker> hiddenItems = new HashMap<>();
	SelectionTracker clusterTracker;
	private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();
	private MultiValueMap<Long, MapPolyline> routeOverlays = new MultiValueMap<>();

	/**
	 * These start as unstarted placeholders so interrupt can always be called on them.
	 */
	private Thread drawingThread = new Thread();
	private Thread memberThread = new Thread();

	private ImageView mapSwitchImage;
	private GroupMemberPopup headerHelper;
	private GroupView presenter;
	private PieProgressDialog overlayWidget;
    private DetailDialogView extraPanel, actionView, audioGuideView;
	private MarkerLayer mPinOverlay;
	FNCropTextView cropTextView;
	private MapOverlay mapLayerRef;
	private CreateTrackingView createTrackingView;
	private ArrayList<MediaItem> clusterItems = new ArrayList<>();

	GroupMediaSlidingUpPanel mediaPanel;
	private GroupPostSlidingUpPanel postPanel;
	private GroupClusterSlidingUpPanel clusterPanel;
	private GroupPinSlidingUpPanel pinPanel;

	private DrawingHelper groupController ;

	private CheckInListDialog chatView;
	private MarkerLayer routeOverlay;

	private View contentView;
	private RelativeLayout mapContainer;
	private RelativeLayout bulletinContainer;
	GroupBottomChatPanel chatPanel;
	int actionMode = 1;
	MapController map;
	boolean showRoutes = false;
	boolean showDrawings = false;
	private FNMapView mapView;
	private int pageCount = 0;



	private void refreshChatsView(ArrayList<Chat> chats) {
		ThreadChecker.checkMainThread();
		ThreadChecker.Logger logger = ThreadChecker.getLogger();

		if (chats == null) {
			throw new IllegalArgumentException("chats == null");
		}

		// Add chats that are not yet in the map; whatever is left over is stale.

		HashMap<Long, Chat> temp = new HashMap<>(messagesById);
		for (Chat chat : chats) {
			// A null result means the chat was not shown yet. Ids that are removed here are kept,
			// so only the leftovers in temp are stale.
			if (temp.remove(chat.getId()) == null) {
				addChat(chat, false);
			}
		}


		// Remove stale chats

		for (Chat chat : temp.values()) { removeChat(chat); }


		// The panel is given the full merged state, not just the incoming list.
		chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
		logger.log(TAG, "refreshChatsView: chatSize(): " + chats.size());
	}


	private void setBadgeCount(int count) {
		ThreadChecker.checkMainThread();
		// Calls made before the progress dialog exists are ignored.
		if (overlayWidget != null) {
			overlayWidget.setPercent(count);
		}
	}


	/* Dialog related */

	private void showPinDialog(final Pin pin) {
		// Only one pin dialog is shown at a time, and calls made while it is open are ignored.
		if (isDialogShowing())
			return;
		chatView = new CheckInListDialog(requireContext());
		chatView.setData(membersById.values(), pin);
		chatView.show();
	}

	private void focusRoute(Route item) {
		ThreadChecker.checkMainThread();

		if (item == null) {
			return;
		}

		// The previous selection is cleared before the new item is marked.
		clearSelection();

		long id = item.getId();
		clusterTracker.addHidden(id);

		if (map != null) {
			boolean foundPoint = false;
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// Points at 0.0 have no known position and are left out of the bounds
			for (GeoPoint point : item.getPoints()) {
				// A point is dropped if either coordinate is exactly 0.0, so points lying on the
				// equator or the prime meridian are left out as well.
				if (point.latitude != 0.0 && point.longitude != 0.0) {
					foundPoint = true;
					builder.include(point);
				}
			}

			// If no point qualifies, the camera is left where it is.
			if (foundPoint) {
				LatLngBounds bounds = builder.build();
				// Padding is one fifth of the smaller map side, for example 1080 x 1920 gives 216.
				// An unmeasured view gives 0.
				int padding = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
			}
		}
	}


	private void focusDrawing(Drawing item) {
		ThreadChecker.checkMainThread();

		if (item == null) {
			return;
		}

		clearSelection();

		// Focus the drawing and fit the camera to its four corners

		long id = item.getId();
		clusterTracker.addFocused(id);

		if (map != null) {
			GeoPoint vertex1 = item.getFirstCorner(),
					vertex2 = item.getSecondCorner(),
					vertex3 = item.getThirdCorner();
			// The fourth corner completes the parallelogram of the other three
			GeoPoint vertex4 = new GeoPoint(vertex2.latitude + (vertex3.latitude - vertex1.latitude),
							 				vertex3.longitude - (vertex1.longitude - vertex2.longitude));

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(vertex1);
			builder.include(vertex2);
			builder.include(vertex3);
			builder.include(vertex4);

			LatLngBounds bounds = builder.build();
			// Padding 0 fits the drawing edge to edge, unlike routes, which keep a margin.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));

		}
	}

	private void refreshMembersView(ArrayList<Member> members) {
		ThreadChecker.checkMainThread();
		ThreadChecker.Logger logger = ThreadChecker.getLogger();

		if (members == null) {
			throw new IllegalArgumentException("members == null");
		}

		// Prepare for removal of old members and total expected tally

		long currentUserId = groupInfo.getUserId();
		HashMap<Long, Member> memberMap = new HashMap<>(membersById);
		ArrayList<Long> groupUserIds = sessionManager.getUserIds(currentGroup);
		// The count is reset on every call, so it reflects only the list passed in.
		pageCount = 0;


		// Iterate through new member list, do:
		// (a) keep track of still valid users & new users,
		// (b) remove users that are no longer in the group
		// (c) tally users that are awaiting acceptance

		for (Member member : members) {
			// Expectant members are never put on the map. Only those not yet handled count toward
			// the approval indicator.
			if (member.getStatus() == MemberStatus.EXPECTANT) {
				if (!member.isHandled()) {
					pageCount ++;
				}
				continue;
			}
			// Members are keyed by user id, so whatever is left in memberMap after the loop has
			// left the group.
			Member oldMember = memberMap.remove(member.getUserId());
			if (oldMember == null) {
				long id = member.getUserId();
				boolean status = true;
				// In personal, secret and closed groups, a newly seen member who is neither the
				// current user nor in the session's user ids for this group is added with status
				// false.
				if ((currentGroup.getType() == GroupType.PERSONAL
						|| currentGroup.getType() == GroupType.SECRET
						|| currentGroup.getType() == GroupType.CLOSED
					) && id != currentUserId && !groupUserIds.contains(id)) {
					status = false;
				}
				addMember(member, status, false);
				// The current user's member is handed to the panels only when it is first added,
				// not when an existing member is refreshed.
				if (id == currentUserId ) {
					pinPanel.setUserMember(member);
					headerHelper.setSelected(member);
					chatPanel.setUserMember(member);
					presenter.setSelfMember(member);
					postPanel.setUserMember(member);
				}
			}
			else {
				// Member is already shown: refresh it

				oldMember.refresh();
			}
		}


		// Remove old members that are no longer in the group

		for (Member member : memberMap.values()) {
			removeMember(member, false);
		}

		// This runs after membersById has been updated, so the marker diff sees the final member
		// set.
		refreshMemberCluster();

		// Update SlidingPanel

		if (headerHelper.isShowing()) {
			headerHelper.updateItems(currentGroup, membersById.values());
		}

		presenter.setMembers(membersById.values());
		presenter.setNewApproveVisible(pageCount > 0);
		refreshPanels();

		logger.log(TAG, "refreshMembersView: memberSize(): " + members.size());
	}




	private void refreshDrawingsView(ArrayList<Drawing> items) {
		ThreadChecker.checkMainThread();
		ThreadChecker.Logger logger = ThreadChecker.getLogger();

		if (items == null) {
			throw new IllegalArgumentException("drawings == null");
		}


		// The items argument is only null-checked and logged. The panel is rebuilt from the stored
		// maps, and showDrawings and showRoutes choose between the lists and the full map values.
		mediaPanel.setItems(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());


		logger.log(TAG, "refreshSearchRoutesView: routeSize(): " + items.size());
	}

	private void refreshRoutesView(ArrayList<Route> items) {
		ThreadChecker.checkMainThread();
		ThreadChecker.Logger logger = ThreadChecker.getLogger();

		if (items == null) {
			throw new IllegalArgumentException("routes == null");
		}


		mediaPanel.setItems(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());

		logger.log(TAG, "refreshSearchRoutesView: routeSize(): " + items.size());
	}

	private void clearRouteOverlay2() {
		MapOverlay overlay = mapLayerRef;
		if (overlay != null) {
			overlay.remove();
			mapLayerRef = null;
		}
	}

	private void dismissRoutePopup() {
		ThreadChecker.checkMainThread();

		// The field is cleared whether or not the popup was open.
		DetailViewBase popup = extraPanel;
		if (popup != null) {
			if (popup.isOpen()) {
				((ClosableDetailView) extraPanel).close();
			}
			extraPanel = null;
		}
	}

	private void destroyMapFeatures() {
		ThreadChecker.checkMainThread();
		ThreadChecker.Logger logger = ThreadChecker.getLogger();

		// With map null, refreshMemberCluster and refreshDrawingCluster skip their work. Clearing
		// the marker maps makes the next map start from an empty diff.
		map = null;
		routeOverlay = null;
		mPinOverlay = null;
		pinMarkersById.clear();
		mediaAdapterMap.clear();
		hiddenItems.clear();
		drawingOverlays.clear();
		routeOverlays.clear();

		logger.log(TAG, "destroyMapFunction");
	}

	private GeoPoint getCurrentLocation() {
		ThreadChecker.checkMainThread();
		Position position;

		Member member = membersById.get(groupInfo.getUserId());
		Location location = locationManager.getLastKnownLocation();

		// Prefer the device location, fall back to the member's last known position

		position = null;
		if (location != null) {
			position = Position.fromLocation(location);
		}
		if (position == null && member != null) {
			position = member.getLocation();
		}

		if (member != null && position != null) {
			updateMemberLocation(member, position);
		}
		return position != null ? position.toGeoPoint() : null;
	}

	private void toggleMapType() {
		// The tag always mirrors the icon shown and names the current map type. A tag matching
		// neither drawable leaves everything unchanged.
		if (mapSwitchImage.getTag().equals(R.drawable.icon_img_satellite)) {
			mapSwitchImage.setImageResource(R.drawable.icon_img_street_view);
			mapSwitchImage.setTag(R.drawable.icon_img_street_view);
			map.setMapType(2);
			createTrackingView.setSwitchMapIcon(R.drawable.icon_img_street_view);
		} else if (mapSwitchImage.getTag().equals(R.drawable.icon_img_street_view)) {
			mapSwitchImage.setImageResource(R.drawable.icon_img_satellite);
			mapSwitchImage.setTag(R.drawable.icon_img_satellite);
			map.setMapType(1);
			createTrackingView.setSwitchMapIcon(R.drawable.icon_img_satellite);
		}
	}

	private void collapseSlidingPanels() {
		pinPanel.hidePin();
		postPanel.hidePanel();
		clusterPanel.hidePanel();
		mediaPanel.hidePanel();
		chatPanel.collapse();
	}


	private boolean isMediaPopupShowing() {
		return audioGuideView != null && audioGuideView.isOpen();
	}



	private boolean isMemberPopupShowing() {
		return actionView != null && actionView.isOpen();
	}

	private boolean isDialogShowing() {
		return chatView != null && chatView.isShowing();
	}

	private boolean isFlagSet() {
		// True only when bit 0x20 (32) is set. Since actionMode starts at 1, this is false until
		// that bit is set.
		return (actionMode & 0x20) == 32;
	}

	private boolean isRoutePopupShowing() {
		return extraPanel != null && extraPanel.isOpen();
	}

	private boolean hasPendingClusterItem() {
		for (MediaItem item: clusterItems) {
			// Returns true as soon as any cluster item is not yet loaded.
			if (!clusterManager.isLoaded(item.entry.getId())) {
				return true;
			}
		}
		return false;
	}

	private void refreshMemberCluster() {
		ThreadChecker.checkMainThread();

		// Only the latest diff should reach the layer, so any earlier run is interrupted first.
		// The placeholder Thread fields mean interrupt is never called on null, and interrupting a
		// thread that was never started has no effect.
		memberThread.interrupt();
		// The layer is captured here so the worker keeps using it even if destroyMapFeatures later
		// nulls routeOverlay.
		final MarkerLayer layer = routeOverlay;
		if (map != null && layer != null) {
			// Diff the markers off the main thread, then apply the changes on it
			memberThread = new Thread(new Runnable() {
				@SuppressLint("UseSparseArrays")
				@Override
				public void run() {
					ThreadChecker.Logger logger = ThreadChecker.getLogger();
					final Thread t = Thread.currentThread();

					// Link-building between new and old markers

					final ArrayList<MapMarker> removeItems = new ArrayList<>();
					final ArrayList<MapMarker> updateItems = new ArrayList<>(); // markers already on the map
					final ArrayList<MapMarker> addItems = new ArrayList<>();
					// The diff iterates over copies instead of the live maps.
					HashMap<Long, MapMarker> oldMap = new HashMap<>(mediaAdapterMap);
					HashMap<Long, MapMarker> oldItems = new HashMap<>(pinMarkersById);
					HashMap<Long, MapMarker> newItems = new HashMap<Long, MapMarker>();

					for (Map.Entry<Long, MapMarker> entry: oldItems.entrySet()) {
						if (t.isInterrupted()) {
							logger.log(TAG, "memberCluster stop");
							return;
						}

						long id = entry.getKey();
						MapMarker item = (MapMarker)entry.getValue();

						// Ids present in both maps are updated, ids only in the new map are added,
						// and ids left in oldMap are removed. With old {1, 2} and new {2, 3}, 1 is
						// removed, 2 is updated and 3 is added.
						if (oldMap.remove(id) != null) {
							updateItems.add(item);
						} else {
							addItems.add(item);
						}
						newItems.put(id, item);
					}

					removeItems.addAll(oldMap.values());

					// This is the last interrupt check. Past it, mediaAdapterMap is replaced and
					// the changes are posted even if a newer refresh interrupts this thread
					// afterwards.
					if (t.isInterrupted()) {
						logger.log(TAG, "memberCluster stop");
						return;
					}

					mediaAdapterMap = newItems;
					// The layer is changed in the order remove, update, add, and refresh runs only
					// once all three lists are applied.
					blinkHandler.post(new Runnable() {
						@Override
						public void run() {
							ThreadChecker.Logger logger = ThreadChecker.getLogger();
							layer.removeItems(removeItems);
							layer.updateItems(updateItems);
							layer.addItems(addItems);
							layer.refresh();
							logger.log(TAG, "memberCluster: removeItems: " + removeItems.size() + ", updateItems: " + updateItems.size()
										+ ", addItems: " + addItems.size() + ", position: " + (updateItems.size() > 0 ? updateItems.get(0).getPosition() : null));
						}
					});
					logger.log(TAG, "memberCluster process: " + addItems.size());
				}
			});
			memberThread.start();
		}
	}

	private void refreshDrawingCluster() {

		ThreadChecker.checkMainThread();

		drawingThread.interrupt();
		final MarkerLayer layer = mPinOverlay;
		if (map != null && layer != null) {

			// NOTE: Copy focus out to avoid conflict with main thread

			final ArrayList<MapMarker> hiddenItemList = new ArrayList<>(hiddenItems.values());
			// Both the pinned ids and the camera state are read here on the main thread and handed
			// to the worker.
			final ArrayList<Long> pinnedIds = clusterTracker.getPinnedIds();
			// Below this zoom level the task is told the map is zoomed out.
			final boolean zoomedOut = map.getCameraPosition().zoom < 18.640644;

			final LatLngBounds boundsFilter = map.getProjection().getVisibleRegion().latLngBounds;
			drawingThread = new Thread(new PinsClusterFilterTask(this, hiddenItemList, pinnedIds, boundsFilter, layer, zoomedOut));
			drawingThread.start();
		}
	}


	private void setupActionBar() {
		FNActionBar actionBar = getActionBar();
		// The icon reflects the signal state only at setup time.
		actionBar.addEndButton((cacheManager.getSignalGroupIds().contains(currentGroup.getId())) ? R.drawable.btn_nav_position_signal_on : R.drawable.btn_nav_position_signal_off , new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ThreadChecker.checkMainThread();
				if ( cacheManager.getSignalGroupIds()
						.contains(currentGroup.getId()))
				{
					cacheManager.disableSignal(currentGroup.getId(), new ConfirmCallback() {
						@Override
						public void onResult(boolean isConfirm, final Runnable done) {
							 // done runs exactly once on each branch: after the background update
							 // when confirmed, or at once when cancelled.
							 if (isConfirm) {
								 new BackgroundTask2(new BackgroundTask() {
									@Override
									public void run() {
										currentGroup.setSignalOn(false);
										post(done);
									}
								}).start();
							} else {
								done.run();
							}
						}
					});
				} else {
					// Signal stays on for 8 hours
					final long expiry = System.currentTimeMillis() + 28800000L;
					final StatusInfo statusInfo = new StatusInfo(
							currentGroup.getId(),
							expiry,
							currentGroup.getName(),
							currentGroup.getDescription());
					cacheManager.enableSignal(requireActivity(), statusInfo, new ConfirmCallback() {
						@Override
						public void onResult(boolean isConfirm, final Runnable done) {
							if ( isConfirm) {
								new BackgroundTask2(new BackgroundTask() {
									@Override
									public void run() {
										currentGroup.setSignalOn(true);
										// This must stay equal to the offset used for expiry
										// above.
										currentGroup.setSignalDuration(28800000L);
										currentGroup.setSignalExpiry(expiry);
										post(new Runnable() {
											@Override
											public void run() {
												done.run();
												// Once the signal is on, pending cluster items that
												// shouldApply accepts for the current user are
												// applied, after done has run.
												for (MediaItem item : clusterItems) {
													if (GroupViewManager.shouldApply(item.entry, groupInfo.getUserId())) {
														applyPendingItem(item.entry);
													}
												}
											}
										});
									}
								}).start();
							} else {
								done.run();
							}
						}
					});
				}
			}
		});


		actionBar.addEndButton(R.drawable.btn_nav_more_vertical, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ThreadChecker.checkMainThread();
				if (presenter.isMenuShown()) {
					presenter.hideMenu();
				} else {
					presenter.showMenu();
				}
			}
		});

		final ArrayList<ImageView> endImages = actionBar.getEndImage();
		if (endImages.size() > 0) {
			// The tip is anchored to the last end button, posted so it runs after layout, and
			// skipped if the fragment has been detached by then.
			endImages.get(endImages.size() - 1).post(new Runnable() {
				@Override
				public void run() {
					ThreadChecker.checkMainThread();
					if (!isAdded()) {
						return;
					}

					if (endImages.size() > 0) {
						preferenceManager.showTip(requireActivity(), endImages.get(endImages.size() - 1), 3, 1);
					}
				}
			});
		}
	}
}
