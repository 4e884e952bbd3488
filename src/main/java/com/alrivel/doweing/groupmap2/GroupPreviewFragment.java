/*
 * Shows a group post's pins, routes and drawings on a map and lets the user browse them, draw, and
 * create or edit routes. openFor fills the fragment's fields, and onCreateView wires the panels
 * and listeners. Once the map is ready, initMapFunction builds markers, cluster layers and
 * overlays from the post's items and places the camera. The stateFlags bit field selects the
 * active mode: updateActionBar reads it to build the bars, and onBackPressed reads it to step back
 * one mode at a time. Pin and member clustering is computed on worker threads that post results to
 * blinkHandler on the main looper, while ThreadChecker.check guards main-thread state.
 */
package com.alrivel.doweing.groupmap2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.fnmapkit.AbstractProjection;
import com.zenlavik.fnmapkit.CameraUpdate;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.GeoUtils;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.ImageOverlayOptions;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.Marker;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.AudioGuidePin;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.ContentItem;
import com.alrivel.doweing.challenge.DirectionalPin;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.DrawingShareApi;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MemberLocation;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.RealmBackedCache;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.RouteShareApi;
import com.alrivel.doweing.challenge.SectorPin;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.callback.ChangeCallback;
import com.alrivel.doweing.challenge.callback.ChatItem;
import com.alrivel.doweing.challenge.callback.CurrentGroup;
import com.alrivel.doweing.challenge.callback.PinCallback;
import com.alrivel.doweing.challenge.callback.RouteCreateCallback;
import com.alrivel.doweing.challenge.callback.RouteUpdateCallback;
import com.alrivel.doweing.challenge.listener.GroupListener;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.MediaItemInfo;
import com.alrivel.doweing.fragment.group.TrackingInfoPopup2;
import com.alrivel.doweing.fragment.group.item.GroupMemberInfo;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.markers.PinOverlayRenderer;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.drawing.item.DrawingItem;
import com.alrivel.doweing.pin.create.CreatePinFragment;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ProgressDialogHelper;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fragment whose inputs are assigned straight to fields by openFor rather than passed as
 * arguments. selfProfile, group and previewContent are dereferenced without null checks in
 * onCreateView and the map setup, so they must be set before the view is created. Pins and routes
 * created here are collected in pendingChanges and handed back to the target fragment on back
 * navigation.
 */
public class GroupPreviewFragment extends BaseFragment {
    static final String TAG = GroupPreviewFragment.class.getSimpleName();

    /**
     * Request codes matched in onFragmentResult. editPin passes REQUEST_EDIT_PIN as the target
     * request code, and onFragmentResult handles both codes by reloading the pin with the returned
     * id.
     */
    private static final int REQUEST_CREATE_PIN = 9;
    private static final int REQUEST_EDIT_PIN = 10;

    // Bits of stateFlags.
    private static final int STATE_PIN = 0x1;
    /**
     * STATE_DRAW is the "select place" step before drawing, and STATE_ROUTE is the freehand step
     * where drawerView is visible. STATE_CIRCLE is route creation or editing with createRouteView
     * visible. Modes are assigned to stateFlags as a whole, while STATE_MOVE and STATE_NORTH are
     * set and cleared on top of the current mode.
     */
    private static final int STATE_DRAW = 0x2;
    private static final int STATE_ROUTE = 0x4;
    private static final int STATE_CIRCLE = 0x8;
    private static final int STATE_MOVE = 0x10;
    private static final int STATE_NORTH = 0x20;

    /**
     * Values handed to mapController.setMapType by switchMapType; mapType remembers the last one
     * so initMapFunction can reapply satellite after the view is rebuilt.
     */
    private static final int MAP_TYPE_NORMAL = 1;
    private static final int MAP_TYPE_SATELLITE = 2;

    private RelativeLayout mainLayout;
    private RelativeLayout titleBar;
    private TextView titleText;
    private View backButton;
    private View searchResultView;
    private ImageView positionIcon;
    private ImageView mapSwitchIcon;
    private FrameLayout positionButton;
    private FrameLayout searchButton;
    private FrameLayout mapSwitchButton;
    private FrameLayout moreButton;
    private FNMapView mapView;
    private MapController mapController;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupPinSlidingUpPanel pinPanel;
    private DrawingToolBar drawingToolbar;
    DrawerView drawerView;
    private CreateRouteView createRouteView;
    private GroupLocationSearchView searchView;
    /**
     * The single marker drawn as selected. selectMarker keeps this field and the owning layer's
     * selected state in step, and PinsFilterTask always keeps it in the visible set even when it
     * is off screen.
     */
    private MapMarker selectedClusterItem;
    /**
     * Marker for the last location search result. PinsFilterTask reads it from the host at run
     * time and adds it to every pin clustering pass until clearSearchResult nulls it.
     */
    MapMarker searchResultItem;
    /**
     * Created in onCreate and applied to the inflated layout before any child lookup; the same
     * instance is passed to DrawingToolBar and TrackingInfoPopup2.
     */
    private AutoScaler mapCaptureHelper;

    GroupInfo selfProfile;
    Group3 group;
    private GroupPost previewContent;
    private Route editingRoute;
    private Member selectedMember;
    /**
     * Item to focus when the map first becomes ready. Its runtime type chooses the media panel
     * filter in onCreateView and the show call in initMapFunction, which then nulls it so it
     * applies only once.
     */
    private RealmBackedCache initialTarget;
    /**
     * Camera position captured in onDestroyView. When the view and map are rebuilt,
     * initMapFunction restores it instead of centring on the user's position.
     */
    private CameraPosition savedCamera;

    private SessionManager session = SessionManager.getInstance();
    private AccountManager memberStore = AccountManager.getInstance();
    private GpsManager locationService = GpsManager.getInstance();
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    /**
     * Content maps keyed by id. The LinkedHashMaps keep insertion order, which sortPins,
     * sortRoutes and sortDrawings rewrite so that items recorded in pendingChanges come first in
     * the media panel.
     */
    HashMap<Long, Member> members = new HashMap<>();
    LinkedHashMap<Long, Pin> pins = new LinkedHashMap<>();
    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();
    LinkedHashMap<Long, Route> routes = new LinkedHashMap<>();
    LinkedHashMap<Long, GroupPost> notes = new LinkedHashMap<>();
    /**
     * Copies of the post's routes and drawings taken in onCreateView; refreshPinsView and
     * refreshDrawingsView give these lists to the media panel in place of the maps.
     */
    private ArrayList<Route> routeList = new ArrayList<>();
    private ArrayList<Drawing> drawingList = new ArrayList<>();
    /**
     * memberMarkers is the current set of member markers. previousMemberMarkers is the set last
     * pushed into memberClusterer, which refreshMemberCluster diffs against to decide what to
     * remove, update and add.
     */
    private HashMap<Long, MapMarker> memberMarkers = new HashMap<>();
    private HashMap<Long, MapMarker> previousMemberMarkers = new HashMap<>();
    /**
     * One marker per pin that has a position; refreshPinCluster copies its values for each
     * clustering pass.
     */
    private HashMap<Long, MapMarker> pinMarkers = new HashMap<>();
    /**
     * drawingOverlays holds one ground overlay per shown drawing. isDrawingSelected and
     * showDrawing treat the presence of an entry as "drawing is on the map".
     */
    private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();
    /**
     * A route can map to several polylines because addRouteOverlays splits a route at zero
     * coordinates. The presence of an entry is what isRouteSelected reports and what showRoute
     * uses to toggle.
     */
    private MultiValueMap<Long, MapPolyline> routeOverlays = new MultiValueMap<>();
    /**
     * Latest fix per member id, read by the blink handler. Entries with a negative speed are
     * removed after one blink pass, so a stopped member is processed once.
     */
    private HashMap<Long, MemberLocation> locationFixes = new HashMap<>();

    private MarkerLayer pinClusterer;
    private MarkerLayer memberClusterer;
    /**
     * Pin whose panel was open when the view was destroyed; the next onCreateView reopens the
     * panel for it and clears the field.
     */
    private Pin pendingPin;
    /**
     * Ground overlay showing the selected pin's range. There is at most one at a time:
     * showPinRange replaces it and deselection removes it.
     */
    private MapOverlay pinOverlay;
    private Bundle savedInstanceState;
    /**
     * Set when a pin selection hid the media panel. It makes the panel reopen once the pin panel
     * is hidden or the map is tapped, and is cleared when consumed.
     */
    private boolean openPanelOnSelect;
    /**
     * Route name shown in the editable action bar title. onRouteEdit sets it to the edited route's
     * name, updateActionBar falls back to the default member route text, and every keystroke
     * overwrites it.
     */
    private String title;
    /**
     * At most one dialog of each kind exists: the show methods create only when the field is null,
     * and the dismiss methods null it.
     */
    PieProgressDialog loadingDialog;
    private ProgressDialogHelper textDialog;

    /**
     * Start as unstarted placeholder threads so interrupt() can always be called; interrupting a
     * thread that never started has no effect. routeThread carries the pin clustering worker and
     * memberThread the member diff. Each refresh interrupts the previous worker, which checks
     * isInterrupted and drops its result.
     */
    private Thread routeThread = new Thread();
    private Thread memberThread = new Thread();
    /**
     * DrawingItems for pins and routes created while previewing. onBackPressed returns them to the
     * target fragment under EXTRA_CREATE_ITEMS, and the sort methods use their order.
     */
    ArrayList<DrawingItem> pendingChanges = new ArrayList<>();
    /**
     * Starts in pin browsing mode, so the title bar shows and the action bar stays hidden until
     * another mode is entered.
     */
    int stateFlags = STATE_PIN;
    private boolean blinkOn = false;
    private int mapType = MAP_TYPE_NORMAL;

    // Toggles the blinking state of moving members every 2.5 seconds.
    Handler blinkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                blinkOn = !blinkOn;
                if (memberClusterer != null) {
                    // Iterates over a copy because the loop body removes entries from
                    // locationFixes.
                    for (Map.Entry<Long, MemberLocation> entry : new HashMap<>(locationFixes).entrySet()) {
                        long id = entry.getKey();
                        MapMarker marker = memberMarkers.get(id);
                        MemberLocation point = entry.getValue();
                        float speed = point.getSpeed();
                        if (marker != null) {
                            boolean visible = blinkOn;
                            // A negative speed hides the marker's blink and drops the entry, so it
                            // is not revisited. For example, fixes with speeds 3.0 and then -1
                            // store the -1 fix. The next tick sets the marker's speed to -1 with
                            // blinking off and removes the entry. Further -1 fixes are not stored,
                            // because onLocationChanged keeps a negative fix only after a
                            // non-negative one.
                            if (speed < 0) {
                                locationFixes.remove(id);
                                visible = false;
                            }
                            // Computed before setSpeed so that only markers whose speed or blink
                            // state actually change are pushed to the layer. A moving member's
                            // visibility flips on every tick, so its marker updates every 2.5
                            // seconds.
                            boolean changed = marker.getSpeed() != speed || marker.isBlinking() != visible;
                            marker.setSpeed(speed, visible);
                            if (changed) {
                                memberClusterer.updateItem(marker);
                            }
                        }
                    }
                }
                // Clearing pending ticks before queuing the next keeps a single tick chain, even
                // if onResume has already queued one.
                removeMessages(1);
                sendEmptyMessageDelayed(1, 2500L);
            }
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fl_back:
                    onBackPressed();
                    break;
                case R.id.fl_position: {
                    // Nothing happens until the self member has been loaded. If the camera already
                    // follows the self member, the tap toggles north mode. Otherwise the camera
                    // moves to the current position and the self member is selected.
                    final Member member = members.get(selfProfile.getId());
                    if (member != null) {
                        if (selectedMember != null && selectedMember.equals(member)) {
                            setNorthMode(!isNorthMode());
                        } else {
                            GeoPoint point = getMyPosition();
                            if (point != null) {
                                // Both outcomes select the member, so following starts even when
                                // the user interrupts the animation.
                                moveCamera(point, true, new MapController.CameraCallback() {
                                    @Override
                                    public void onCancel() {
                                        setSelectedMember(member);
                                    }

                                    @Override
                                    public void onFinish() {
                                        setSelectedMember(member);
                                    }
                                });
                            }
                        }
                    }
                    break;
                }
                case R.id.fl_search_loc:
                    searchView.setVisibility(View.VISIBLE);
                    // Mode 1 configures the action bar as the search header with a back button.
                    setActionBarMode(1);
                    break;
                case R.id.fl_map_switch:
                    switchMapType();
                    break;
                case R.id.fl_more:
                    mediaPanel.show();
                    break;
                default:
                    break;
            }
        }
    };

    private SlidingUpPanelLayout.PanelSlideListener sheetStateListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState,
                                        SlidingUpPanelLayout.PanelState newState) {
            switch (newState) {
                case EXPANDED:
                case ANCHORED:
                    hideTitleBar();
                    break;
                case HIDDEN:
                    showTitleBar();
                    titleBar.setVisibility(View.VISIBLE);
                    if (openPanelOnSelect) {
                        openPanelOnSelect = false;
                        mediaPanel.show();
                    }
                    break;
                case COLLAPSED:
                    showTitleBar();
                    break;
                default:
                    break;
            }
        }
    };

    private SlidingUpPanelLayout.PanelSlideListener mediaStateListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState,
                                        SlidingUpPanelLayout.PanelState newState) {
            switch (newState) {
                case EXPANDED:
                    hideTitleBar();
                    break;
                case DRAGGING:
                    break;
                default:
                    showTitleBar();
                    break;
            }
        }
    };

    private GroupMediaSlidingUpPanel.GroupMediaListener mediaListener = new GroupMediaSlidingUpPanel.GroupMediaListener() {
        @Override
        public void onSearchClick() {
        }

        @Override
        public void onItemClick(GroupMediaSlidingUpPanel panel, GroupMemberInfo info) {
            TrackingInfoPopup2 popup = new TrackingInfoPopup2(requireContext(), mapCaptureHelper, savedInstanceState,
                    info);
            popup.show(getView());
        }

        @Override
        public void onPinShare(GroupMediaSlidingUpPanel panel, Pin content) {
        }

        @Override
        public void onPinMediaClick(GroupMediaSlidingUpPanel panel, final Pin content, final GroupMedia item) {
            // Guards against calls off the main thread. The isAdded check drops events that arrive
            // after the fragment is detached, since the code below needs a context and the views.
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            // Pins without a position have no marker, so a tap on their media does nothing. The
            // camera pans without changing zoom, and only when the pin is off screen.
            MapMarker mapMarker = pinMarkers.get(content.getId());
            if (mapMarker != null) {
                selectMarker(mapMarker);
                setSelectedMember(null);
                GeoPoint point = mapMarker.getPosition();
                if (isOutOfScreen(point)) {
                    moveCamera(point, false);
                }
            }
        }

        @Override
        public void onPinMediaListClick(GroupMediaSlidingUpPanel panel, final Pin content, final GroupMedia item,
                                 final MediaItemInfo[] allItems) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            // Builds one preview entry per media item with a title of the form "<time> (i/n)"; the
            // third of five items, for example, gets "(3/5)". selectedIndex stays -1 if the tapped
            // media is not in the list.
            ArrayList<PreviewItem> items = new ArrayList<>();
            int selectedIndex = -1;
            for (int i = 0; i < allItems.length; i++) {
                GroupMedia media = allItems[i].getMedia();
                String name = null;
                String dateTime = TimeUtils.format(media.getCreatedTime(), "yyyy-MM-dd HH:mm");
                String title = dateTime + " (" + (i + 1) + "/" + allItems.length + ")";
                GroupInfo member = members.get(allItems[i].getMemberId());
                if (member != null) {
                    name = member.getName();
                }
                items.add(new PreviewItem(i, name, title, allItems[i].getTitle(), allItems[i].getPosition(), media,
                        false));
                if (media.equals(item)) {
                    selectedIndex = i;
                }
            }
            // Media can be edited only when the pin belongs to the group being previewed.
            boolean editable = content.getGroupId().longValue() == group.getId();
            PreviewFragment.show(selectedIndex, group, editable, items.toArray(new PreviewItem[0]));
        }

        @Override
        public void onChallengeShare(GroupMediaSlidingUpPanel panel, Challenge challenge) {
        }

        @Override
        public void onPostShare(GroupMediaSlidingUpPanel panel, GroupPost content) {
        }

        @Override
        public void onRouteEdit(GroupMediaSlidingUpPanel panel, Route content) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            // Enters route editing (STATE_CIRCLE) for an existing route. Its polylines are hidden
            // and its points are loaded into createRouteView. onBackPressed or saveRoute makes the
            // polylines visible again.
            editingRoute = content;
            selectMarker(null);
            setSelectedMember(null);
            ArrayList<MapPolyline> overlays = routeOverlays.get(content.getId());
            if (overlays != null) {
                for (MapPolyline overlay : overlays) {
                    overlay.setVisible(false);
                }
            }
            createRouteView.clear();
            // If the stored colour cannot be parsed, the route view keeps its current colour and
            // editing continues.
            try {
                createRouteView.setRouteColor(Color.parseColor(content.getColor()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            PinFilter.LatLngBoundsBuilder boundsBuilder = new PinFilter.LatLngBoundsBuilder();
            ArrayList<GeoPoint> points = content.getPoints();
            GeoPoint[] routePoints = new GeoPoint[points.size()];
            for (int i = 0; i < points.size(); i++) {
                routePoints[i] = points.get(i);
                boundsBuilder.include(routePoints[i]);
            }
            createRouteView.setRoutePoints(routePoints);
            title = content.getName();
            stateFlags = STATE_CIRCLE;
            updateActionBar();
            mediaPanel.hide();
            if (mapController != null) {
                PinFilter bounds = boundsBuilder.build();
                int width = mapView.getWidth();
                int height = mapView.getHeight();
                // Padding is one fifth of the shorter side; for a 1080 by 1920 map view this is
                // 216 pixels on each edge.
                int padding = (width > height ? height : width) / 5;
                mapController.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            }
        }

        @Override
        public void onDrawingDelete(GroupMediaSlidingUpPanel panel, final Drawing content) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            String title = getString(R.string.alert_drawing_delete_title);
            String message = getString(R.string.alert_drawing_delete_message);
            new FNAlertDialog(requireContext())
                    .setTitleText(title)
                    .setContentText(message)
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog alertDialog) {
                            alertDialog.dismissWithAnimation();
                            // Deletion happens only after confirmation. On success the drawing and
                            // its overlay are removed and the media panel is reloaded from the
                            // maps; on failure an error dialog is shown.
                            DrawingShareApi.delete(content, new ChatItem<Drawing>() {
                                @Override
                                public void onResult(ApiError error, Drawing drawing) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (error == null) {
                                        removeDrawing(drawing);
                                        mediaPanel.setItems(selfProfile, pins.values(), drawings.values(),
                                                routes.values(), notes.values(), members.values());
                                    } else {
                                        DialogHelper.showError(requireContext(),
                                                getString(R.string.msg_delete_group_drawing_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        @Override
        public void onFilterChanged(boolean showPins, boolean showRoutes, boolean showDrawings, boolean showPosts,
                                    long startTime, long endTime, ArrayList<String> tags) {
        }

        @Override
        public boolean isPinSelected(long id) {
            // True only when the selected marker is a pin marker holding the pin with this id.
            return selectedClusterItem != null
                    && selectedClusterItem.type == MapMarker.MarkerType.TYPE_PIN
                    && selectedClusterItem.getPin().getId() == id;
        }

        @Override
        public Long getRouteCursor() {
            return null;
        }

        @Override
        public void onPinEdit(GroupMediaSlidingUpPanel panel, Pin content) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            editPin(content);
            mediaPanel.hide();
        }

        @Override
        public void onChallengeEdit(GroupMediaSlidingUpPanel panel, Challenge challenge) {
        }

        @Override
        public void onPostEdit(GroupMediaSlidingUpPanel panel, GroupPost content) {
        }

        @Override
        public void onRouteShare(GroupMediaSlidingUpPanel panel, Route content) {
        }

        @Override
        public void onDrawingOpen(GroupMediaSlidingUpPanel panel, Drawing content) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            showDrawing(content, false);
        }

        @Override
        public boolean isRouteSelected(long id) {
            // A route counts as selected while it has polylines on the map, so the media panel
            // mirrors what is drawn.
            return routeOverlays.get(id) != null;
        }

        @Override
        public Long getDrawingCursor() {
            return null;
        }

        @Override
        public void onPinDelete(GroupMediaSlidingUpPanel panel, final Pin content) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            String title = getString(R.string.alert_point_delete_title);
            String message = getString(R.string.alert_point_delete_message);
            new FNAlertDialog(requireContext())
                    .setTitleText(title)
                    .setContentText(message)
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog alertDialog) {
                            alertDialog.dismissWithAnimation();
                            // On success the pin, its marker and any selection on it are removed.
                            // The pin panel is hidden if it is showing this pin.
                            PointShareApi.delete(content, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError error, Pin pin) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (error == null) {
                                        removePin(pin);
                                        mediaPanel.setItems(selfProfile, pins.values(), drawings.values(),
                                                routes.values(), notes.values(), members.values());
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null
                                                && pinPanel.getCurrentPin().equals(pin)) {
                                            pinPanel.hide();
                                        }
                                    } else {
                                        DialogHelper.showError(requireContext(),
                                                getString(R.string.msg_delete_group_pin_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        @Override
        public void onChallengeDelete(GroupMediaSlidingUpPanel panel, Challenge challenge) {
        }

        @Override
        public void onPostDelete(GroupMediaSlidingUpPanel panel, GroupPost content) {
        }

        @Override
        public void onRouteDelete(final GroupMediaSlidingUpPanel panel, final Route content) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            String title = getString(R.string.alert_route_delete_title);
            String message = getString(R.string.alert_route_delete_message);
            new FNAlertDialog(requireContext())
                    .setTitleText(title)
                    .setContentText(message)
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog alertDialog) {
                            alertDialog.dismissWithAnimation();
                            // On success the route and all of its polylines are removed and the
                            // media panel is reloaded.
                            RouteShareApi.delete(content, new ChangeCallback<Route>() {
                                @Override
                                public void onResult(ApiError error, Route route) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (error == null) {
                                        removeRoute(route);
                                        mediaPanel.setItems(selfProfile, pins.values(), drawings.values(),
                                                routes.values(), notes.values(), members.values());
                                    } else {
                                        DialogHelper.showError(requireContext(),
                                                getString(R.string.msg_delete_group_route_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        @Override
        public void onDrawingShare(GroupMediaSlidingUpPanel panel, Drawing content) {
        }

        @Override
        public boolean isChallengeSelected(long id) {
            return false;
        }

        @Override
        public void onFilterClick() {
        }

        @Override
        public void onPinOpen(GroupMediaSlidingUpPanel panel, Pin content) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            showPin(content, false);
        }

        @Override
        public void onChallengeOpen(GroupMediaSlidingUpPanel panel, Challenge challenge) {
        }

        @Override
        public void onPostOpen(GroupMediaSlidingUpPanel panel, GroupPost content) {
        }

        @Override
        public void onRouteOpen(GroupMediaSlidingUpPanel panel, Route content) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            showRoute(content, false);
        }

        @Override
        public boolean isPostSelected(long id) {
            return false;
        }

        @Override
        public Long getChallengeCursor() {
            return null;
        }

        @Override
        public void onChallengeLongPress(GroupMediaSlidingUpPanel panel, Challenge challenge) {
        }

        @Override
        public void onPostLongPress(GroupMediaSlidingUpPanel panel, GroupPost content) {
        }

        @Override
        public boolean isDrawingSelected(long id) {
            // A drawing counts as selected while its ground overlay is on the map.
            return drawingOverlays.get(id) != null;
        }

        @Override
        public Long getPostCursor() {
            return null;
        }

        @Override
        public Long getPinCursor() {
            return null;
        }
    };

    @Override
    public void onBackPressed() {
        ThreadChecker.check();
        ThreadChecker.Logger logger = ThreadChecker.startTimer();

        // Pending changes take priority: they are put on the activity's intent, delivered to the
        // target fragment with RESULT_OK, and the back stack is popped to the target's class.
        if (pendingChanges.size() > 0 && getTargetFragment() instanceof BaseFragment) {
            Intent intent = requireActivity().getIntent();
            intent.putExtra("EXTRA_CREATE_ITEMS", pendingChanges);
            ((BaseFragment) getTargetFragment()).deliverResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            popBackStackTo(((BaseFragment) getTargetFragment()).getClass());
            return;
        }

        if (searchView.handleBack()) {
            return;
        }

        if (pinPanel.handleBack()) {
            return;
        }

        // Each mode steps back one level. Drawing placement returns to pin mode, and freehand
        // drawing returns to placement and closes the toolbar.
        if ((stateFlags & STATE_DRAW) == STATE_DRAW) {
            stateFlags = STATE_PIN;
            updateActionBar();
            return;
        }

        if ((stateFlags & STATE_ROUTE) == STATE_ROUTE) {
            stateFlags = STATE_DRAW;
            updateActionBar();
            drawingToolbar.dismiss();
            return;
        }

        // Leaves route editing. Pin markers hidden through onPinsVisibilityChanged are re-added,
        // and one clustering pass follows. The edited route's polylines are made visible again.
        if ((stateFlags & STATE_CIRCLE) == STATE_CIRCLE) {
            createRouteView.clear();

            for (Pin pin : pins.values()) {
                if (!pinMarkers.containsKey(pin.getId())) {
                    GeoPoint point = pin.getPosition();
                    if (point != null) {
                        addPinMarker(pin, point, false);
                    }
                }
            }

            refreshPinCluster();

            if (editingRoute != null) {
                ArrayList<MapPolyline> overlays = routeOverlays.get(editingRoute.getId());
                if (overlays != null) {
                    for (MapPolyline overlay : overlays) {
                        overlay.setVisible(true);
                    }
                }
                editingRoute = null;
            }

            stateFlags = STATE_PIN;
            updateActionBar();
            return;
        }

        // In pin mode a shown search result is cleared first, so a later back press is needed to
        // leave the fragment.
        if (((stateFlags & STATE_PIN) == STATE_PIN) && searchResultItem != null) {
            clearSearchResult();
            return;
        }

        showTextDialog();
        // The delay lets the text dialog appear before the fragment leaves; onDestroy dismisses
        // it.
        runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                exitPreview();
            }
        }, 100L);
        logger.log(TAG, "onBackPressed");
    }

    private void exitPreview() {
        // Lets the delayed Runnable reach BaseFragment's back handling. Calling onBackPressed from
        // inside it would re-enter the override above and show the dialog again.
        super.onBackPressed();
    }

    @Override
    public void onFragmentResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK is handled. The pin is looked up by id on a background task and applied
        // on the UI thread. Any other request code returns before task.start, so a null task is
        // never started.
        if (resultCode == Activity.RESULT_OK) {
            BackgroundTask2 task = null;
            switch (requestCode) {
                case REQUEST_CREATE_PIN: {
                    task = new BackgroundTask2(new BackgroundTask() {
                        @Override
                        public void run() {
                            final long id = data.getLongExtra("EXTRA_CREATE_PIN", -1L);
                            // Ids of zero or less, including the -1 default for a missing extra,
                            // are ignored, as is an id with no stored pin.
                            if (id > 0) {
                                final Pin pin = Pin.findById(id);
                                if (pin == null) {
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pendingChanges.add(DrawingItem.create(ContentItem.of(pin), true));
                                        addPin(pin);
                                        sortPins();
                                    }
                                });
                            }
                        }
                    });
                }
                break;
                case REQUEST_EDIT_PIN: {
                    task = new BackgroundTask2(new BackgroundTask() {
                        @Override
                        public void run() {
                            final long id = data.getLongExtra("EXTRA_EDIT_PIN", -1L);
                            if (id > 0) {
                                final Pin pin = Pin.findById(id);
                                if (pin == null) {
                                    return;
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removing first is required because addPinMarker skips
                                        // ids that already have a marker, so an edited position
                                        // would otherwise keep the old marker.
                                        removePin(pin);
                                        addPin(pin);
                                        sortPins();
                                    }
                                });
                            }
                        }
                    });
                }
                break;
                default:
                    return;
            }
            task.start();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapCaptureHelper = new AutoScaler(requireContext(), 1080, 1920, 0);
        Vibrator vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        this.savedInstanceState = savedInstanceState;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Forces portrait and locks the navigation drawer closed while the preview is shown.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        FNActionBar actionbar = getActionBar();
        actionbar.hide();

        setActionBarMode(0);

        ArrayList<Route> previewRoutes = new ArrayList<>();
        ArrayList<Drawing> previewDrawings = new ArrayList<>();

        for (ContentItem item : previewContent.getItems()) {
            switch (item.getType()) {
                case ROUTE:
                    previewRoutes.add((Route) item.getContent());
                    break;
                case DRAWING:
                    previewDrawings.add((Drawing) item.getContent());
                    break;
                default:
                    break;
            }
        }
        routeList.clear();
        drawingList.clear();
        routeList.addAll(previewRoutes);
        drawingList.addAll(previewDrawings);

        View view = inflater.inflate(R.layout.fragment_preview_map, container, false);

        // Scaling is applied to the whole inflated tree before the child views are looked up.
        mapCaptureHelper.scale(view);

        mainLayout = view.findViewById(R.id.main_view);
        mapView = view.findViewById(R.id.map_view);
        mediaPanel = view.findViewById(R.id.media_sliding_up_panel);
        mediaPanel.setSortByCreatedTime(false);
        pinPanel = view.findViewById(R.id.pin_sliding_up_panel);
        titleBar = view.findViewById(R.id.rl_title_bar);
        titleText = view.findViewById(R.id.tv_title);
        backButton = view.findViewById(R.id.fl_back);
        positionIcon = view.findViewById(R.id.img_position);
        positionButton = view.findViewById(R.id.fl_position);
        searchButton = view.findViewById(R.id.fl_search_loc);
        mapSwitchButton = view.findViewById(R.id.fl_map_switch);
        moreButton = view.findViewById(R.id.fl_more);
        mapSwitchIcon = view.findViewById(R.id.img_map_switch);
        drawerView = view.findViewById(R.id.drawer_view);
        createRouteView = view.findViewById(R.id.create_route_view);
        searchView = view.findViewById(R.id.searchview_search_location);

        showTitleBar();
        titleText.setText(previewContent.getTitle());

        mapSwitchIcon.setImageResource(R.drawable.icon_img_satellite);
        mapSwitchIcon.setTag(R.drawable.icon_img_satellite);

        drawingToolbar = new DrawingToolBar(requireActivity(), mapCaptureHelper);

        updateActionBar();

        // mapView.onCreate must be forwarded before getMapAsync. The callback checks isAdded
        // because the fragment may be detached before the map is ready.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController controller) {
                if (!isAdded()) {
                    return;
                }
                mapController = controller;
                initMapFunction(controller);
            }
        });
        pinPanel.onCreate(savedInstanceState);
        pinPanel.setGroup(group);

        mediaPanel.init();
        mediaPanel.setGroup(group);
        mediaPanel.setSortByCreatedTime(false);

        // The media panel's first filter argument is always 46. The second is 8 by default or with
        // a Pin target, 32 for a Route target and 4 for a Drawing target. The panel opens right
        // away only when there is no initial target.
        int filter = 8;
        if (initialTarget != null) {
            if (!(initialTarget instanceof Pin)) {
                if (initialTarget instanceof Route) {
                    filter = 32;
                } else if (initialTarget instanceof Drawing) {
                    filter = 4;
                }
            }
            mediaPanel.setFilter(46, filter);
        } else {
            mediaPanel.setFilter(46, 8);
            mediaPanel.show();
        }

        backButton.setOnClickListener(buttonClickListener);
        moreButton.setOnClickListener(buttonClickListener);
        searchButton.setOnClickListener(buttonClickListener);
        positionButton.setOnClickListener(buttonClickListener);
        mapSwitchButton.setOnClickListener(buttonClickListener);
        pinPanel.addPanelSlideListener(sheetStateListener);
        pinPanel.setListener(pinPanelListener);
        mediaPanel.addPanelSlideListener(mediaStateListener);
        mediaPanel.setListener(mediaListener);
        createRouteView.setListener(routeListener);
        searchView.setListener(searchListener);

        // memberSyncCallback receives the result; onResume requests the members again through the
        // same callback.
        GroupApi.loadMembers(group, memberSyncCallback);

        // members is a fragment field and survives view recreation. On a rebuilt view it restores
        // the self member in the pin panel and refills the media panel before new results arrive.
        if (members.size() > 0) {
            for (Member member : members.values()) {
                if (member.getId() == selfProfile.getId()) {
                    pinPanel.setUserMember(member);
                }
            }
            mediaPanel.setItems(selfProfile, pins.values(), drawings.values(), routes.values(), notes.values(),
                    members.values());
        }

        if (pendingPin != null) {
            pinPanel.show(pendingPin, members.values());
            pendingPin = null;
            hideTitleBar();
        }

        // Registered here and removed in onDestroyView, so location updates reach this fragment
        // only while its view exists.
        session.addListener(locationListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        session.removeListener(locationListener);

        if (!pinPanel.isHidden()) {
            pendingPin = pinPanel.getCurrentPin();
        }

        if (mapController != null) {
            savedCamera = mapController.getCameraPosition();
            destroyMapFunction();
        }

        pinPanel.removePanelSlideListener(sheetStateListener);
        mediaPanel.removePanelSlideListener(mediaStateListener);

        memberStore.setTrackingGroupId(null);
        mapView.onDestroy();
        pinPanel.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        dismissTextDialog();
        super.onDestroy();
    }

    private GroupPinSlidingUpPanel.PinListener pinPanelListener = new GroupPinSlidingUpPanel.PinListener() {
        @Override
        public float getSpeed(long id) {
            // Every member reports speed -1 to the pin panel.
            return -1;
        }

        @Override
        public void onCheckInMembersClick(Pin pin) {
        }

        @Override
        public void onCommentDelete(final GroupPinSlidingUpPanel panel, final Pin pin, final CommentItem item) {
        }

        @Override
        public void onPinCheckIn(Pin pin, CommentItem commentItem) {
        }

        @Override
        public void onPinShare(GroupPinSlidingUpPanel panel, Pin pin) {
        }

        @Override
        public void onPinEdit(GroupPinSlidingUpPanel panel, final Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            editPin(pin);
        }

        @Override
        public void onMediaMore(GroupPinSlidingUpPanel panel, final Pin pin, final GroupMedia[] allItems,
                                 final GroupMedia item) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            ArrayList<PreviewItem> items = new ArrayList<>();
            int selectedIndex = -1;
            for (int i = 0; i < allItems.length; i++) {
                GroupMedia media = allItems[i];
                // Every item uses the pin owner's name, looked up by pin.getMemberId(); it is null
                // when that member is not loaded.
                GroupInfo member = members.get(pin.getMemberId());
                String name = member != null ? member.getName() : null;
                String dateTime = TimeUtils.format(media.getCreatedTime(), "yyyy-MM-dd HH:mm");
                String title = dateTime + " (" + (i + 1) + "/" + allItems.length + ")";
                items.add(new PreviewItem(i, name, title, pin.getTitle(), pin.getPosition(), media, false));
                if (media.equals(item)) {
                    selectedIndex = i;
                }
            }
            // Editing is allowed only for pins of the previewed group.
            boolean editable = pin.getGroupId().longValue() == group.getId();
            PreviewFragment.show(selectedIndex, group, editable, items.toArray(new PreviewItem[0]));
        }

        @Override
        public boolean onPinReport(final GroupPinSlidingUpPanel panel, final Pin pin, String id, boolean isDelete) {
            return false;
        }

        @Override
        public void onPinMore(final GroupPinSlidingUpPanel panel, final Pin pin) {
            // Opens the same delete confirmation as the media panel's delete action and removes
            // the pin on success.
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            String title = getString(R.string.alert_point_delete_title);
            String message = getString(R.string.alert_point_delete_message);
            new FNAlertDialog(requireContext())
                    .setTitleText(title)
                    .setContentText(message)
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog alertDialog) {
                            alertDialog.dismissWithAnimation();
                            PointShareApi.delete(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError error, Pin pin) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (error == null) {
                                        removePin(pin);
                                        mediaPanel.setItems(selfProfile, GroupPreviewFragment.this.pins.values(),
                                                drawings.values(),
                                                routes.values(), notes.values(), members.values());
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null
                                                && pinPanel.getCurrentPin().equals(pin)) {
                                            pinPanel.hide();
                                        }
                                    } else {
                                        DialogHelper.showError(requireContext(),
                                                getString(R.string.msg_delete_group_pin_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }
    };

    private void sortRoutes() {
        // Rebuilds routes so that routes recorded in pendingChanges come first, in the order they
        // were recorded, followed by the rest in their previous order. For example, routes 1, 2, 3
        // with route 3 pending become 3, 1, 2. Pending ids missing from the map are skipped, and
        // removing from olds moves each id only once.
        LinkedHashMap<Long, Route> olds = new LinkedHashMap<>(routes);
        routes.clear();
        ArrayList<DrawingItem> changes = new ArrayList<>(pendingChanges);
        for (DrawingItem item : changes) {
            if (item.type == DrawingItem.ItemType.POINT && item.content.getContent() instanceof Route) {
                Route route = (Route) item.content.getContent();
                long id = route.getId();
                Route old = olds.remove(id);
                if (old != null) {
                    routes.put(id, old);
                }
            }
        }
        routes.putAll(olds);
    }

    private void sortPins() {
        // Same reordering as sortRoutes for pins, except that the content of every POINT item in
        // pendingChanges is cast to Pin.
        LinkedHashMap<Long, Pin> olds = new LinkedHashMap<>(pins);
        pins.clear();
        ArrayList<DrawingItem> changes = new ArrayList<>(pendingChanges);
        for (DrawingItem item : changes) {
            if (item.type == DrawingItem.ItemType.POINT) {
                Pin pin = (Pin) item.content.getContent();
                long id = pin.getId();
                Pin old = olds.remove(id);
                if (old != null) {
                    pins.put(id, old);
                }
            }
        }
        pins.putAll(olds);
    }

    final void sortDrawings() {
        // Same reordering for drawings; only POINT items whose content is a Drawing count.
        LinkedHashMap<Long, Drawing> olds = new LinkedHashMap<>(drawings);
        drawings.clear();
        ArrayList<DrawingItem> changes = new ArrayList<>(pendingChanges);
        for (DrawingItem item : changes) {
            if (item.type == DrawingItem.ItemType.POINT && item.content.getContent() instanceof Drawing) {
                Drawing drawing = (Drawing) item.content.getContent();
                long id = drawing.getId();
                Drawing old = olds.remove(id);
                if (old != null) {
                    drawings.put(id, old);
                }
            }
        }
        drawings.putAll(olds);
    }

    private GroupListener locationListener = new GroupListener() {
        @Override
        protected Long[] getGroupIds() {
            // Listens to location updates for this group only; with null member ids, every
            // member's updates arrive.
            return new Long[] {group.getId()};
        }

        @Override
        protected Long[] getMemberIds() {
            return null;
        }

        @Override
        public void onServiceStopped() {
        }

        @Override
        public void onLocationChanged(long id, long memberId, MemberLocation location) {
            ThreadChecker.check();

            // Non-negative speeds are always stored. A negative speed replaces the stored fix only
            // when the previous fix was moving, so the blink handler sees a stop exactly once.
            if (location.getSpeed() >= 0) {
                locationFixes.put(memberId, location);
            } else {
                MemberLocation old = locationFixes.get(memberId);
                if (old != null && old.getSpeed() >= 0) {
                    locationFixes.put(memberId, location);
                }
            }

            // Fixes are recorded before the isAdded check, so locationFixes stays current while
            // the fragment is detached.
            if (!isAdded()) {
                return;
            }
            Member member = members.get(memberId);
            if (member == null) {
                return;
            }

            updateMemberPosition(member, location.getPosition());

            // For the user's own fix, the open pin panel recomputes members, distance and
            // direction, and the open media panel refreshes its distances.
            if (memberId == selfProfile.getId()) {
                if (!pinPanel.isHidden()) {
                    pinPanel.updateMembers(pinPanel.getCurrentPin(), pinPanel.getMembers());
                    pinPanel.updateDistance(pinPanel.getCurrentPin());
                    pinPanel.updateDirection(pinPanel.getCurrentPin());
                }

                Location myLocation = new Location("");
                myLocation.setLongitude(location.getLongitude());
                myLocation.setLatitude(location.getLatitude());
                myLocation.setSpeed(location.getSpeed());

                if (!mediaPanel.isHidden()) {
                    mediaPanel.refreshDistance();
                }
            }
        }

    };

    private CurrentGroup<Group3, Member> memberSyncCallback = new CurrentGroup<Group3, Member>() {
        @Override
        public void onResult(ApiError error, Group3 resultGroup, ArrayList<Member> memberItems) {
            // Member results are applied only without error and while attached; errors are dropped
            // silently.
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                refreshMembersView(memberItems);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Re-requests members every time the fragment resumes and restarts blink ticks after 2.5
        // seconds.
        GroupApi.fetchMembers(group, memberSyncCallback);
        mapView.onResume();
        pinPanel.onResume();
        blinkHandler.sendEmptyMessageDelayed(1, 2500L);
    }

    @Override
    public void onPause() {
        // Stops the blink ticks before the map pauses, so no tick touches the layers while paused.
        blinkHandler.removeMessages(1);
        mapView.onPause();
        pinPanel.onPause();
        super.onPause();
    }

    private CreateRouteView.RouteViewListener routeListener = new CreateRouteView.RouteViewListener() {
        @Override
        public void onSearchClick(CreateRouteView view) {
            searchView.setVisibility(View.VISIBLE);
            updateActionBar();
        }

        @Override
        public void onMyPositionClick(CreateRouteView view) {
            GeoPoint point = getMyPosition();
            if (point != null) {
                moveCamera(point, true);
            }
        }

        @Override
        public void onPinsVisibilityChanged(CreateRouteView view, boolean visible) {
            // Shows or hides every pin marker without a per-marker refresh, then runs one
            // clustering pass. Pins without a position are never re-added.
            Pin[] items = pins.values().toArray(new Pin[0]);
            for (Pin item : items) {
                if (visible) {
                    if (!pinMarkers.containsKey(item.getId())) {
                        GeoPoint point = item.getPosition();
                        if (point != null) {
                            addPinMarker(item, point, false);
                        }
                    }
                } else {
                    removePinMarker(item, false);
                }
            }
            refreshPinCluster();
        }

        @Override
        public void onTouchStateChanged(CreateRouteView view, boolean touching) {
            // Rebuilding the action bar updates the confirm button colour, which depends on how
            // many route points exist.
            updateActionBar();
        }
    };

    private DrawerView.DrawerListener drawingListener = new DrawerView.DrawerListener() {
        @Override
        public void onDrawStart(DrawerView view) {
        }

        @Override
        public void onUndoRedoStateChanged(boolean undoEnable, boolean redoEnable) {
            if (drawingToolbar != null) {
                drawingToolbar.setUndoEnabled(undoEnable);
                drawingToolbar.setRedoEnabled(redoEnable);
            }
        }

        @Override
        public GeoPoint toGeoPoint(int x, int y) {
            // Always returns null for any screen coordinate.
            return null;
        }
    };

    private DrawingToolBar.DrawingToolCallback toolbarListener = new DrawingToolBar.DrawingToolCallback() {
        @Override
        public void onUndo() {
            if (drawerView != null && drawerView.canUndo()) {
                drawerView.undo();
            }
        }

        @Override
        public void onRedo() {
            if (drawerView != null && drawerView.canRedo()) {
                drawerView.redo();
            }
        }

        @Override
        public void onColorSelected(int tag) {
            // Tags 0 to 3 pick a pen colour in draw mode and tag 4 switches to the eraser; other
            // tags are ignored.
            switch (tag) {
                case 0: {
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                    break;
                }
                case 1: {
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_secondary));
                    break;
                }
                case 2: {
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_danger));
                    break;
                }
                case 3: {
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_safe));
                    break;
                }
                case 4: {
                    drawerView.setMode(DrawerView.DrawMode.ERASER);
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void showTextDialog() {
        // Creates and shows the dialog only if none is showing, so repeated back presses do not
        // stack dialogs.
        ThreadChecker.check();
        if (textDialog == null) {
            ProgressDialogHelper dialog = new ProgressDialogHelper(requireContext());
            dialog.setStyle(ProgressDialogHelper.DialogStyle.TEXT);
            dialog.show();
            textDialog = dialog;
        }
    }

    private void showLoadingDialog() {
        ThreadChecker.check();
        if (loadingDialog == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            loadingDialog = dialog;
        }
    }

    final void dismissLoadingDialog() {
        ThreadChecker.check();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void dismissTextDialog() {
        ThreadChecker.check();
        if (textDialog != null) {
            textDialog.dismiss();
            textDialog = null;
        }
    }

    private void addPin(Pin pin) {
        // Keyed by id, so a pin with a known id replaces the stored one. A marker is created only
        // when the pin has a position and the map is ready; initMapFunction adds markers later for
        // pins stored earlier.
        ThreadChecker.check();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        pins.put(pin.getId(), pin);
        GeoPoint point = pin.getPosition();
        if (point != null) {
            addPinMarker(pin, point, true);
        }
    }

    private void removePin(Pin pin) {
        // Besides dropping the pin and its marker, it lets the owner's member marker refresh its
        // pin data through updateMemberPin.
        ThreadChecker.check();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        pins.remove(pin.getId());
        removePinMarker(pin, true);
        refreshMemberMarker(pin);
    }

    private void editPin(Pin pin) {
        // Opens the pin editor targeted at this fragment with the current camera re-centred on the
        // pin; the result returns through onFragmentResult with REQUEST_EDIT_PIN. It needs
        // mapController to be set.
        CameraPosition.CameraPositionBuilder builder =
                new CameraPosition.CameraPositionBuilder(mapController.getCameraPosition());
        builder.target(pin.getPosition());
        CameraPosition position = builder.build();
        CreatePinFragment.newTargetInstance(group, pin, pin.getPinType(), position, this, REQUEST_EDIT_PIN);
    }

    private void refreshRoutesView(ArrayList<Route> routeItems) {
        ThreadChecker.check();
        ThreadChecker.Logger logger = ThreadChecker.startTimer();

        if (routeItems == null) {
            throw new IllegalArgumentException("routes == null");
        }
        // Routes are stored without polylines; initMapFunction or showRoute draws them later. The
        // media panel receives drawingList rather than the drawings map.
        for (Route route : routeItems) {
            addRoute(route, false);
        }
        sortRoutes();
        mediaPanel.setItems(selfProfile, pins.values(), drawingList, routes.values(), notes.values(),
                members.values());
        logger.log(TAG, "refreshRoutesView: routeSize(): " + routeItems.size());
    }

    private void removeRoute(Route route) {
        ThreadChecker.check();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        routes.remove(route.getId());
        removeRouteOverlays(route);
    }

    private void refreshDrawingsView(ArrayList<Drawing> drawingItems) {
        ThreadChecker.check();
        ThreadChecker.Logger logger = ThreadChecker.startTimer();

        if (drawingItems == null) {
            throw new IllegalArgumentException("drawings == null");
        }

        for (Drawing drawing : drawingItems) {
            addDrawing(drawing, false);
        }
        sortDrawings();
        mediaPanel.setItems(selfProfile, pins.values(), drawingList, routeList, notes.values(), members.values());
        logger.log(TAG, "refreshDrawingsView: drawingSize(): " + drawingItems.size());
    }

    private void refreshPinCluster() {
        ThreadChecker.check();
        // Takes a main-thread snapshot (marker copy, selection, zoom flag and visible bounds),
        // interrupts any older worker and filters on a new one. At zoom 15 every marker is kept.
        // At zoom 19, which is at least 18.640644, only markers inside the bounds and the selected
        // marker are kept.
        routeThread.interrupt();
        final MarkerLayer clusterer = pinClusterer;
        if (mapController != null && clusterer != null) {

            final ArrayList<MapMarker> items = new ArrayList<>(pinMarkers.values());

            final MapMarker selectedItem = selectedClusterItem;
            final boolean zoomedOut = mapController.getCameraPosition().zoom < 18.640644;
            final PinFilter bounds = mapController.getProjection().getVisibleRegion().latLngBounds;
            routeThread = new Thread(new PinsFilterTask(this, items, selectedItem, bounds, clusterer, zoomedOut));
            routeThread.start();
        }
    }

    private void showTitleBar() {

        // The title bar and the action bar are used one at a time: showing the title bar always
        // hides the action bar.
        titleBar.setVisibility(View.VISIBLE);

        FNActionBar actionbar = getActionBar();
        actionbar.hide();
    }

    final void updateActionBar() {
        // Rebuilds the action bar from stateFlags. Freehand drawing takes priority over route
        // editing. The search view then overrides the title and the left button, and finally the
        // pin bit decides between title bar and action bar. The drawer and route views are shown
        // only in their own modes.
        final boolean move = (stateFlags & STATE_MOVE) == STATE_MOVE;
        final boolean pin = (stateFlags & STATE_PIN) == STATE_PIN;
        boolean draw = (stateFlags & STATE_DRAW) == STATE_DRAW;
        boolean route = (stateFlags & STATE_ROUTE) == STATE_ROUTE;
        boolean circle = (stateFlags & STATE_CIRCLE) == STATE_CIRCLE;

        final FNActionBar actionbar = getActionBar();
        actionbar.show();

        // While the user drags the map, both bars are hidden, except in route editing, where the
        // editable title and confirm button stay.
        if (move && !circle) {
            hideTitleBar();
            actionbar.hide();
        } else {
            actionbar.reset();

            if (draw) {
                actionbar.setBackground(true, getResources().getColor(R.color.dw_white), 1f);
                actionbar.setAllowIndicatorShown(false);
                actionbar.setTitle(getString(R.string.title_drawing_select_place), Gravity.CENTER, null);
                actionbar.setHint(getString(R.string.drawing_select_place_message));
                actionbar.setLeftButton(R.drawable.btn_nav_arrow_left_back,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.check();
                                onBackPressed();
                            }
                        });
                // Start begins freehand drawing: it clears the canvas, enables it with the primary
                // pen colour, switches to STATE_ROUTE so drawerView becomes visible, and opens the
                // toolbar.
                actionbar.setRightButton(getString(R.string.confirm_start),
                        getResources().getColor(R.color.dw_primary),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ThreadChecker.check();

                                drawerView.clear();
                                drawerView.setDrawable(true);
                                drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                                drawerView.setOnDrawingListener(drawingListener);
                                stateFlags = STATE_ROUTE;
                                updateActionBar();
                                drawingToolbar.show(getView());
                                drawingToolbar.setCallback(toolbarListener);
                            }
                        });
            } else {
                if (route) {
                    actionbar.setBackground(true, getResources().getColor(R.color.dw_white), 1f);
                    actionbar.setAllowIndicatorShown(false);
                    actionbar.setTitle(getString(R.string.title_drawing_draw), Gravity.CENTER, null);
                    actionbar.setHint(getString(R.string.drawing_draw_message));
                    actionbar.setLeftButton(R.drawable.btn_nav_arrow_left_back,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ThreadChecker.check();
                                    onBackPressed();
                                }
                            });
                    // Finish closes the toolbar and checks connectivity before createDrawing.
                    // Offline, it dismisses the loading dialog and shows a no-network error.
                    actionbar.setRightButton(getString(R.string.confirm_finish),
                            getResources().getColor(R.color.dw_primary),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ThreadChecker.check();
                                    showLoadingDialog();
                                    drawingToolbar.dismiss();
                                    ConnectionReceiver.check(requireContext(),
                                            new ConnectionReceiver.ConnectionListener() {
                                                @Override
                                                public void onConnectionChanged(boolean isConnected) {
                                                    if (isConnected) {
                                                        createDrawing();
                                                    } else {
                                                        dismissLoadingDialog();
                                                        String title = getString(R.string.title_create_drawing);
                                                        String message = getString(R.string.msg_no_network);
                                                        DialogHelper.showErrorMessage(requireContext(), title,
                                                                message);
                                                    }
                                                }
                                            });

                                }
                            });
                } else {
                    if (circle) {
                        actionbar.setBackground(true, getResources().getColor(R.color.dw_primary), 1f);
                        actionbar.setAllowIndicatorShown(false);
                        // Re-creates the right button whenever the title or the touch state
                        // changes. The button looks enabled (white) and saves only with at least
                        // two route points; with one point it is gray and a tap does nothing.
                        final Runnable searchChange = new Runnable() {
                            @Override
                            public void run() {
                                int color = getResources().getColor(createRouteView.getRoutePoints().length > 1 ?
                                        R.color.dw_white : R.color.dw_gray5);
                                actionbar.setRightButton(getString(R.string.confirm_confirm),
                                        color, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ThreadChecker.check();
                                                if (createRouteView.getRoutePoints().length > 1) {
                                                    showLoadingDialog();
                                                    ConnectionReceiver.check(requireContext(),
                                                            new ConnectionReceiver.ConnectionListener() {
                                                                @Override
                                                                public void onConnectionChanged(boolean isConnected) {
                                                                    if (isConnected) {
                                                                        saveRoute();
                                                                    } else {
                                                                        dismissLoadingDialog();
                                                                        String msg = editingRoute == null ?
                                                                                getString(R.string.msg_create_route_failed) :
                                                                                getString(R.string.msg_update_route_failed);
                                                                        DialogHelper.showErrorMessage(requireContext(),
                                                                                msg,
                                                                                getString(R.string.msg_no_network));
                                                                    }
                                                                }
                                                            });
                                                }
                                            }
                                        });
                            }
                        };

                        // The default title replaces ${MEMBER} with the user's name. An existing
                        // title, such as an edited route's name, is kept. saveRoute falls back to
                        // this hint text when the field is empty.
                        String owner = selfProfile.getName();
                        String routeTitle = getString(R.string.title_member_route).replace("${MEMBER}", owner);
                        if (title == null) {
                            title = routeTitle;
                        }

                        actionbar.setEditTitle(title, getResources().getColor(R.color.dw_white),
                                routeTitle, getResources().getColor(R.color.dw_gray7_50),
                                Gravity.CENTER, new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                        title = charSequence.toString();
                                        searchChange.run();
                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {
                                    }
                                });
                        searchChange.run();
                        actionbar.setLeftButton(R.drawable.btn_nav_x_close_white,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ThreadChecker.check();
                                        onBackPressed();
                                    }
                                });
                    }
                }
            }

            // An open search view overrides whatever the mode set, showing the place title and a
            // back button.
            if (searchView.getVisibility() == View.VISIBLE) {
                actionbar.setCoverMode(false);
                actionbar.setAllowIndicatorShown(false);
                actionbar.setTitle(getString(R.string.title_pin_place), Gravity.CENTER, null);
                actionbar.showDivider();
                actionbar.setLeftButton(R.drawable.btn_nav_arrow_left_back,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.check();
                                onBackPressed();
                            }
                        });
            }

            if (pinPanel.isExpanded() || pinPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                hideTitleBar();
            }

            if (pin) {
                showTitleBar();
            } else {
                hideTitleBar();
                actionbar.show();
            }

            // drawerView is visible only in STATE_ROUTE and createRouteView only in STATE_CIRCLE.
            drawerView.setVisibility(route ? View.VISIBLE : View.GONE);
            createRouteView.setVisibility(circle ? View.VISIBLE : View.GONE);
        }
    }

    private void hideTitleBar() {
        titleBar.setVisibility(View.GONE);
    }

    private void addMemberMarker(Member member, GeoPoint point, boolean isAnimation) {
        // Creates a member marker with speed -1 and no blinking; an existing marker for the id is
        // left unchanged. A layer refresh happens only when isAnimation is true.
        ThreadChecker.check();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        if (point == null) {
            throw new IllegalArgumentException("position == null");
        }
        if (mapController == null) {
            return;
        }

        long memberId = member.getId();
        MapMarker mapMarker = memberMarkers.get(memberId);
        if (mapMarker == null) {
            mapMarker = new MapMarker(member, point, -1.0F, false);
            memberMarkers.put(memberId, mapMarker);
            if (isAnimation) {
                refreshMemberCluster();
            }
        }
    }

    private void addMember(Member member) {
        ThreadChecker.check();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        members.put(member.getId(), member);
        // Adding any member marks this group as the tracked group; onDestroyView clears it.
        memberStore.setTrackingGroupId(group.getId());

        MemberLocation location = member.getLocation();
        if (location != null) {
            addMemberMarker(member, location.getPosition(), false);
        }
    }

    private void updateMemberPosition(Member member, GeoPoint point) {
        // An existing marker is moved. A new marker is created only for the user or for members
        // whose location the session reports as shared; other members are ignored. Member
        // clustering then refreshes, and the camera follows the member while it is selected.
        ThreadChecker.check();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        if (point == null) {
            throw new IllegalArgumentException("position == null");
        }
        if (mapController == null) {
            return;
        }

        long memberId = member.getId();
        MapMarker mapMarker = memberMarkers.get(memberId);
        if (mapMarker != null) {
            mapMarker.setPosition(point);
        } else {
            if (selfProfile.getId() != memberId && !session.getSharingMemberIds(group).contains(memberId)) {
                return;
            }
            addMemberMarker(member, point, false);
        }
        refreshMemberCluster();
        if (selectedMember != null && selectedMember.equals(member)) {
            moveCamera(point, false);
        }
    }

    private void refreshMemberMarker(Pin pin) {
        ThreadChecker.check();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        // Works only once the map and the member layer exist; the pin owner's marker gets the pin
        // through updateMemberPin.
        if (mapController != null && memberClusterer != null) {
            MapMarker mapMarker = memberMarkers.get(pin.getMemberId());
            if (mapMarker != null) {
                memberClusterer.updateMemberPin(mapMarker, pin);
            }
        }
    }

    private void addPinMarker(Pin pin, GeoPoint point, boolean isAnimation) {
        // No-op before the map is ready or when the pin already has a marker. Callers adding many
        // pins pass false and run refreshPinCluster once afterwards.
        ThreadChecker.check();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (point == null) {
            throw new IllegalArgumentException("position == null");
        }
        if (mapController == null) {
            return;
        }
        long pinId = pin.getId();
        MapMarker mapMarker = pinMarkers.get(pinId);
        if (mapMarker == null) {
            mapMarker = new MapMarker(pin, point);
            pinMarkers.put(pinId, mapMarker);

            if (isAnimation) {
                refreshPinCluster();
            }
        }
    }

    private void removePinMarker(Pin pin, boolean isAnimation) {
        ThreadChecker.check();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (mapController == null) {
            return;
        }
        long pinId = pin.getId();
        // If the removed marker was selected, the selection and its range overlay go too, so no
        // stale selection reaches the next clustering pass.
        MapMarker mapMarker = pinMarkers.remove(pinId);
        if (mapMarker != null) {
            if (selectedClusterItem != null && selectedClusterItem.equals(mapMarker)) {
                selectedClusterItem = null;
                removePinOverlay();
            }
            if (isAnimation) {
                refreshPinCluster();
            }
        }
    }

    private void addRoute(Route route, boolean saveOnPreview) {
        ThreadChecker.check();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        routes.put(route.getId(), route);

        // Only newly created routes pass true, so they appear at once; other routes are drawn by
        // initMapFunction or showRoute.
        if (saveOnPreview) {
            addRouteOverlays(route);
        }
    }

    void addDrawing(Drawing drawing, boolean isAnimation) {
        ThreadChecker.check();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        long drawingId = drawing.getId();

        drawings.put(drawingId, drawing);

        // With false the drawing is only stored; its overlay is added later by showDrawing or
        // initMapFunction.
        if (isAnimation) {
            addDrawingOverlay(drawing);
        }
    }

    private void removeDrawing(Drawing drawing) {
        ThreadChecker.check();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        long drawingId = drawing.getId();
        drawings.remove(drawingId);
        removeDrawingOverlay(drawing);
    }

    private void showDrawing(Drawing drawing, boolean saveOnPreview) {
        // Toggles a drawing on the map. Without an overlay it adds one and fits the camera to it.
        // With an overlay and saveOnPreview false it removes the overlay. With saveOnPreview true
        // it keeps the overlay and fits again.
        GeoPoint leftTop;
        GeoPoint rightTop;
        GeoPoint leftBottom;
        GeoPoint rightBottom;
        PinFilter.LatLngBoundsBuilder boundsBuilder;
        MapOverlay imageOverlay = drawingOverlays.get(drawing.getId());
        if (imageOverlay == null) {
            imageOverlay = addDrawingOverlay(drawing);
            // A null overlay means the map is not ready, so there is nothing to frame.
            if (imageOverlay == null) {
                return;
            }

            selectMarker(null);
            setSelectedMember(null);
            if (mapController == null) {
                return;
            }
            leftTop = drawing.getLeftTop();
            rightTop = drawing.getRightTop();
            leftBottom = drawing.getLeftBottom();
            // The fourth corner completes the parallelogram: rightTop plus the leftTop to
            // leftBottom offset. With leftTop (10, 20), rightTop (10, 22) and leftBottom (8, 20),
            // rightBottom is (8, 22).
            rightBottom = new GeoPoint(rightTop.latitude + (leftBottom.latitude - leftTop.latitude),
                    leftBottom.longitude - (leftTop.longitude - rightTop.longitude));
            boundsBuilder = new PinFilter.LatLngBoundsBuilder();
        } else {
            if (!saveOnPreview) {
                removeDrawingOverlay(drawing);
                return;
            }
            selectMarker(null);
            setSelectedMember(null);
            if (mapController == null) {
                return;
            }
            leftTop = drawing.getLeftTop();
            rightTop = drawing.getRightTop();
            leftBottom = drawing.getLeftBottom();
            rightBottom = new GeoPoint(rightTop.latitude + (leftBottom.latitude - leftTop.latitude),
                    leftBottom.longitude - (leftTop.longitude - rightTop.longitude));
            boundsBuilder = new PinFilter.LatLngBoundsBuilder();
        }
        boundsBuilder.include(leftTop);
        boundsBuilder.include(leftBottom);
        boundsBuilder.include(rightTop);
        boundsBuilder.include(rightBottom);
        final PinFilter bounds = boundsBuilder.build();
        // The four corners are framed with no padding.
        mapController.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
    }

    private void removeDrawingOverlay(Drawing drawing) {
        // No-op before the map is ready; otherwise drops and removes the overlay if there is one.
        ThreadChecker.check();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (mapController == null) {
            return;
        }

        long drawingId = drawing.getId();
        MapOverlay imageOverlay = drawingOverlays.remove(drawingId);
        if (imageOverlay != null) {
            imageOverlay.remove();
        }
    }

    private MapOverlay addDrawingOverlay(Drawing drawing) {
        // Sizes the overlay from ground distances: width from leftTop to rightTop and height from
        // leftTop to leftBottom, in metres from Location.distanceBetween, truncated to int. The
        // centre is the middle of the rightTop/leftBottom diagonal, and the bearing comes from
        // getRotation. An existing overlay for the id is returned unchanged.
        ThreadChecker.check();
        MapOverlay imageOverlay;
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (mapController == null) {
            return null;
        }

        final long drawingId = drawing.getId();
        imageOverlay = drawingOverlays.get(drawingId);

        if (imageOverlay == null) {
            GeoPoint leftTopPoint = drawing.getLeftTop();
            GeoPoint rightTopPoint = drawing.getRightTop();
            GeoPoint leftBottomPoint = drawing.getLeftBottom();
            final float distanceWidth[] = new float[1];
            final float distanceHeight[] = new float[1];
            Location.distanceBetween(leftTopPoint.latitude, leftTopPoint.longitude, rightTopPoint.latitude,
                    rightTopPoint.longitude, distanceWidth);
            Location.distanceBetween(leftTopPoint.latitude, leftTopPoint.longitude, leftBottomPoint.latitude,
                    leftBottomPoint.longitude, distanceHeight);
            final int width = (int) distanceWidth[0];
            final int height = (int) distanceHeight[0];
            final ImageOverlayOptions options = new ImageOverlayOptions();
            options.anchor(0.5f, 0.5f);
            PinFilter.LatLngBoundsBuilder boundsBuilder = new PinFilter.LatLngBoundsBuilder();
            boundsBuilder.include(rightTopPoint);
            boundsBuilder.include(leftBottomPoint);
            options.position(boundsBuilder.build().getCenter(), height, width);
            options.bearing(getRotation(leftTopPoint, rightTopPoint, leftBottomPoint));
            // The overlay is added and stored right away. When the image arrives, the listener
            // swaps the stored overlay for a new one built from the same options with the loaded
            // bitmap. If the overlay was removed in the meantime, there is no entry and nothing is
            // added back.
            if (!imageLoader.load(drawing.getImageUrl(), new ImageView(requireContext()),
                    new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {
                        @Override
                        public void onLoadingComplete(Certificate cert, ImageView imageView, Bitmap icon,
                                                      boolean isFullSize) {
                            options.image(BitmapDescriptor.fromBitmap(icon));
                            MapOverlay imageOverlay = drawingOverlays.get(drawingId);
                            if (imageOverlay != null) {
                                imageOverlay.remove();
                                if (mapController != null) {
                                    drawingOverlays.put(drawingId, mapController.addGroundOverlay(options));
                                }
                            }
                        }

                        @Override
                        public void onLoadingFailed(Certificate cert, ImageView imageView, boolean isFullSize) {
                        }

                        @Override
                        public void onLoadingCancelled(Certificate cert, ImageView imageView, boolean isFullSize) {
                        }

                        @Override
                        public void onLoadingStarted(Certificate cert, ImageView imageView, boolean isFullSize) {
                        }
                    }, null)) {

                // When load returns false, the overlay gets a 1 by 1 bitmap as its image.
                options.image(BitmapDescriptor.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            }
            imageOverlay = mapController.addGroundOverlay(options);
            drawingOverlays.put(drawingId, imageOverlay);
        }
        return imageOverlay;
    }

    private float getRotation(GeoPoint leftTopPoint, GeoPoint rightTopPoint, GeoPoint leftBottomPoint) {
        // Combines the direction of the left edge with the direction of the top edge turned by 270
        // degrees. Values less than 180 apart are averaged directly; otherwise 360 is added before
        // halving. With leftBottom due south (90) and rightTop due east (0 + 270 = 270), the
        // difference is 180, giving (90 + 270 + 360) / 2 = 360.
        float degrees = (float) getAngle(leftBottomPoint.longitude - leftTopPoint.longitude,
                leftBottomPoint.latitude - leftTopPoint.latitude);
        float degrees2 = ((float) getAngle(rightTopPoint.longitude - leftTopPoint.longitude,
                rightTopPoint.latitude - leftTopPoint.latitude) + 270) % 360;
        return Math.abs(degrees - degrees2) < 180 ? (degrees + degrees2) / 2 : (degrees + degrees2 + 360) / 2;
    }

    private double getAngle(double xDegree, double yDegree) {
        // Angle in [0, 360) of the vector (x = longitude difference, y = latitude difference),
        // increasing clockwise from +x: north gives 270 and south gives 90. Axis cases are handled
        // first to avoid dividing by zero, and (0, 0) yields 0. For (1, 1), atan gives 45, negated
        // to -45, then 315.
        if (yDegree == 0) {
            return xDegree >= 0 ? 0 : 180;
        } else if (xDegree == 0) {
            return yDegree >= 0 ? 270 : 90;
        } else {
            double degree = -(Math.atan(yDegree / xDegree) / Math.PI * 180);
            degree = xDegree > 0 ? (degree) : (degree + 180);
            degree = (degree + 360) % 360;
            return degree;
        }
    }

    private MapController.OnCameraMoveStartedListener cameraMoveListener =
            new MapController.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            ThreadChecker.check();
            // 1: the move was started by a user gesture.
            if (reason == 1) {
                // A user gesture stops following any member, which also leaves north mode, and
                // sets the move bit so updateActionBar hides the bars during the drag.
                setSelectedMember(null);

                stateFlags |= STATE_MOVE;
                updateActionBar();
                if (mapController != null) {
                    mapController.setCompassMode(false);
                }
            }
        }
    };

    private MapController.OnCameraIdleListener cameraIdleListener = new MapController.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            ThreadChecker.check();
            // Reclusters for the new bounds and zoom and clears the move bit. The bars are rebuilt
            // only when north mode is off.
            refreshPinCluster();

            stateFlags &= ~STATE_MOVE;
            if (!isNorthMode()) {
                updateActionBar();
            }
        }
    };

    private MapController.OnMarkerClickListener markerClickListener = new MapController.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Marker taps go only to the pin layer, which turns them into cluster item clicks;
            // false when the layer is missing.
            return pinClusterer != null && pinClusterer.onMarkerClick(marker);
        }
    };

    private ClusterManager.OnClusterItemClickListener<MapMarker> clusterClickListener =
            new ClusterManager.OnClusterItemClickListener<MapMarker>() {
        @Override
        public boolean onClusterItemClick(MapMarker item) {
            Logger.log(TAG, "onClusterItemClick: " + item);
            boolean isPinClickEvent = false;
            switch (item.type) {
                case TYPE_PIN:
                    selectMarker(item);
                    pinPanel.show(item.getPin(), members.values());
                    isPinClickEvent = true;
                    break;
                default:
                    break;
            }
            if (!mediaPanel.isHidden()) {
                openPanelOnSelect = true;
                mediaPanel.hide();
            }
            if (!isPinClickEvent) {
                pinPanel.hide();
            }
            return true;
        }
    };

    private MapController.OnMapClickListener mapClickListener = new MapController.OnMapClickListener() {
        @Override
        public void onMapClick(GeoPoint geoPoint) {
            ThreadChecker.check();
            Logger.log(TAG, "onMapClick: " + geoPoint);
            // If a pin selection hid the media panel, the tap keeps the selection and reopens the
            // panel; otherwise it clears the selection and hides the media panel. The pin panel is
            // always hidden.
            if (!openPanelOnSelect) {
                selectMarker(null);
            }
            if (openPanelOnSelect) {
                openPanelOnSelect = false;
                mediaPanel.show();
            } else {
                mediaPanel.hide();
            }
            pinPanel.hide();
        }
    };

    private void switchMapType() {
        // The icon's tag shows the type the button switches to: a satellite tag means the normal
        // map is on. onCreateView resets the tag to satellite, so when mapType is still satellite,
        // the single call from initMapFunction reapplies it. An unknown tag changes nothing.
        if (mapSwitchIcon.getTag().equals(R.drawable.icon_img_satellite)) {
            mapSwitchIcon.setImageResource(R.drawable.icon_img_street_view);
            mapSwitchIcon.setTag(R.drawable.icon_img_street_view);
            mapType = MAP_TYPE_SATELLITE;
        } else if (mapSwitchIcon.getTag().equals(R.drawable.icon_img_street_view)) {
            mapSwitchIcon.setImageResource(R.drawable.icon_img_satellite);
            mapSwitchIcon.setTag(R.drawable.icon_img_satellite);
            mapType = MAP_TYPE_NORMAL;
        } else {
            return;
        }
        mapController.setMapType(mapType);
    }

    private boolean isNorthMode() {
        return (stateFlags & STATE_NORTH) == STATE_NORTH;
    }

    private GeoPoint getMyPosition() {
        // Prefers the GPS manager's last known fix and falls back to the self member's stored
        // location. As a side effect it moves the user's own marker. Returns null when neither
        // exists.
        ThreadChecker.check();
        Member member = members.get(selfProfile.getId());
        Location location = locationService.getLastKnownLocation();

        GeoPoint point = null;
        if (location != null) {
            point = new GeoPoint(location.getLatitude(), location.getLongitude());
        }

        if (point == null) {
            if (member != null) {
                MemberLocation memberLocation = member.getLocation();
                if (memberLocation != null) {
                    point = memberLocation.getPosition();
                }
            }
        }

        if (member != null && point != null) {
            updateMemberPosition(member, point);
        }

        return point;
    }

    private void clearSearchResult() {
        // Removes the result's view and marker, then reclusters so the marker also leaves the pin
        // layer's next pass.
        if (searchResultView != null) {
            if (mainLayout != null) {
                mainLayout.removeView(searchResultView);
            }
            searchResultView = null;
        }
        if (searchResultItem != null) {
            if (pinClusterer != null) {
                pinClusterer.removeItem(searchResultItem);
            }
            searchResultItem = null;
        }
        refreshPinCluster();
    }

    private void removePinOverlay() {
        if (pinOverlay != null) {
            pinOverlay.remove();
            pinOverlay = null;
        }
    }

    private void moveCamera(GeoPoint point, boolean isNear) {
        moveCamera(point, isNear, null);
    }

    private void moveCamera(GeoPoint point, boolean isNear, MapController.CameraCallback cancelHandler) {
        // With isNear, a zoom outside 11 to 19 jumps to zoom 15 on the point; from zoom 8, for
        // example, it zooms to 15. Otherwise the camera only pans, and only when GeoUtils.distance
        // from the current target exceeds 1. The callback, when given, receives the finish or
        // cancel of the animation.
        ThreadChecker.check();
        if (mapController == null) {
            return;
        }
        CameraUpdate update = null;
        CameraPosition position = mapController.getCameraPosition();
        if (isNear && (position.zoom < 11 || position.zoom > 19)) {
            update = CameraUpdateFactory.newLatLngZoom(point, 15F);
        } else if (GeoUtils.distance(position.target, point) > 1) {
            update = CameraUpdateFactory.newLatLng(point);
        }

        if (update != null) {
            if (cancelHandler != null) {
                mapController.animateCamera(update, cancelHandler);
            } else {
                mapController.animateCamera(update);
            }
        }
    }

    private void setActionBarMode(int tag) {
        // Mode 0 hides the action bar and mode 1 shows the search header; any other value changes
        // nothing.
        FNActionBar actionbar = getActionBar();
        if (tag == 0) {
            actionbar.hide();
        } else if (tag == 1) {
            actionbar.setCoverMode(false);
            actionbar.setAllowIndicatorShown(false);
            actionbar.setTitle(getString(R.string.title_pin_place), Gravity.CENTER, null);
            actionbar.showDivider();

            actionbar.setLeftButton(R.drawable.btn_nav_arrow_left_back,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ThreadChecker.check();
                            onBackPressed();
                        }
                    });
            actionbar.show();
        }
    }

    private void createDrawing() {
        // Projects the drawer view's top-left, top-right and bottom-left corners, in view pixels,
        // to map coordinates and hands the three corners to a PreviewDrawingTask started on a new
        // thread. No-op before the map is ready.
        ThreadChecker.check();
        if (mapController == null) {
            return;
        }
        AbstractProjection projection = mapController.getProjection();

        GeoPoint leftTop = projection.fromScreenLocation(new Point(0, 0));
        GeoPoint rightTop = projection.fromScreenLocation(new Point(drawerView.getWidth(), 0));
        GeoPoint leftBottom = projection.fromScreenLocation(new Point(0, drawerView.getHeight()));
        PreviewDrawingTask task = new PreviewDrawingTask(this, leftTop, leftBottom, rightTop);
        new Thread(task).start();
    }

    private GroupLocationSearchView.LocationSearchListener searchListener =
            new GroupLocationSearchView.LocationSearchListener() {
        @Override
        public void onLocationSelected(final String text, final GeoPoint point) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            // The old result is cleared before the new marker is set; the final recluster then
            // picks up the new searchResultItem.
            searchView.setVisibility(View.GONE);
            setSelectedMember(null);
            updateActionBar();
            moveCamera(point, true);
            clearSearchResult();
            selectMarker(null);
            searchResultItem = new MapMarker(point);
            refreshPinCluster();
        }

        @Override
        public void onDismiss() {
            updateActionBar();
        }
    };

    private void setNorthMode(boolean isNorthMode) {
        // Keeps the north bit, the map's compass mode and the position icon in step.
        ThreadChecker.check();

        if (isNorthMode) {
            stateFlags |= STATE_NORTH;
        } else {
            stateFlags &= ~STATE_NORTH;
        }
        if (mapController != null) {
            mapController.setCompassMode(isNorthMode);
        }

        positionIcon.setImageResource(isNorthMode() ? R.drawable.icon_img_north_niddie
                : R.drawable.icon_img_my_position);
    }

    // Returns true when the point lies outside the visible map area.
    private boolean isOutOfScreen(GeoPoint point) {
        // Projects the point to screen pixels; the vertical check subtracts the map view's
        // on-screen top offset. Also returns true when the map is not ready or the projection
        // gives no point.
        boolean onScreen;
        int[] location = {0, 0};
        mapView.getLocationOnScreen(location);

        onScreen = true;
        if (mapController != null) {
            Point xy = mapController.getProjection().toScreenLocation(point);
            if (xy != null && xy.x >= 0 && xy.x <= mapView.getWidth()
                    && xy.y >= 0 && xy.y - location[1] <= mapView.getHeight()) {
                onScreen = false;
            }
        }
        return onScreen;
    }

    private void setSelectedMember(Member member) {
        // North mode is kept only while the user's own member is selected; selecting anyone else,
        // or nothing, turns it off.
        ThreadChecker.check();
        selectedMember = member;
        if ((member == null || member.getId() != selfProfile.getId()) && isNorthMode()) {
            setNorthMode(false);
        }
    }

    private void selectMarker(MapMarker mapMarker) {
        // Does nothing until both layers exist or when the marker is already selected. The
        // previous selection is cleared in the layer that owns its type and the range overlay is
        // removed. The new marker is selected, unhidden and given a range; null only clears. Both
        // layers then recluster.
        ThreadChecker.check();
        if (pinClusterer != null && memberClusterer != null) {
            if (selectedClusterItem == null || !selectedClusterItem.equals(mapMarker)) {
                MapMarker previous = selectedClusterItem;
                if (previous != null) {
                    (previous.type == MapMarker.MarkerType.TYPE_MEMBER ? memberClusterer : pinClusterer)
                            .setSelected(previous, false);
                    selectedClusterItem.onDeselected();
                    selectedClusterItem = null;
                    removePinOverlay();
                }

                if (mapMarker != null) {
                    (mapMarker.type == MapMarker.MarkerType.TYPE_MEMBER ? memberClusterer : pinClusterer)
                            .setSelected(mapMarker, true);
                    mapMarker.setHidden(false);
                    selectedClusterItem = mapMarker;
                    // showPinRange returns early on a null pin, so member markers get no range
                    // overlay.
                    showPinRange(selectedClusterItem.getPin());
                }
                refreshPinCluster();
                refreshMemberCluster();
            }
        }
    }

    private void refreshMembersView(ArrayList<Member> memberItems) {
        // Skips EXPECTANT members. Unknown members are added only when they are the user, who is
        // also given to the pin panel. Known members are refreshed in place. Members missing from
        // the result stay in members.
        ThreadChecker.check();
        ThreadChecker.Logger logger = ThreadChecker.startTimer();
        if (memberItems == null) {
            throw new IllegalArgumentException("members == null");
        }

        HashMap<Long, Member> prevCheckMembers = new HashMap<>(this.members);
        long selfId = selfProfile.getId();
        for (Member member : memberItems) {
            if (member.getStatus() == MemberStatus.EXPECTANT) {
                continue;
            }
            Member existingMember = prevCheckMembers.remove(member.getId());
            if (existingMember == null) {
                if (selfId == member.getId()) {
                    addMember(member);
                    pinPanel.setUserMember(member);
                }
                continue;
            }
            existingMember.refresh();
        }

        refreshMemberCluster();
        logger.log(TAG, "refreshMembersView: memberSize(): " + memberItems.size());
    }

    // Draws the pin's trigger range below the selected pin.
    private void showPinRange(Pin pin) {
        // Draws the range into a 500 by 500 bitmap, stretched over radius * 2 in both dimensions
        // around the pin. Only DirectionalPin, SectorPin and AudioGuidePin have a range. Any other
        // pin type, or a radius of zero or less, recycles the bitmap and leaves the current
        // overlay in place.
        if (mapController == null || pin == null || pin.getPosition() == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.dw_primary));
        Bitmap privacyBitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Canvas privacyCanvas = new Canvas(privacyBitmap);
        int radius = 0;
        if (pin instanceof DirectionalPin) {
            DirectionalPin directionalPin = (DirectionalPin) pin;
            radius = directionalPin.getRadius();
            float[] angles = DirectionalPin.getArcAngles(directionalPin.getDirection());
            // Canvas angles start at three o'clock, so subtracting 90 (wrapping below zero) makes
            // 0 point north. A start of 30 becomes 300, which is 30 degrees east of north.
            float startAngle = angles[0] - 90 < 0 ? angles[0] + 270 : angles[0] - 90;
            float sweepAngle = angles[1];
            // Directional arcs use alpha 102 of 255 (40 percent); circles below use 51 (20
            // percent).
            paint.setAlpha(102);
            privacyCanvas.translate(250, 250);
            privacyCanvas.drawArc(new RectF(-250, -250, 250, 250), startAngle, sweepAngle, true, paint);
        } else if (pin instanceof SectorPin) {
            SectorPin sectorPin = (SectorPin) pin;
            radius = sectorPin.getRadius();
            paint.setAlpha(51);
            privacyCanvas.drawCircle(250, 250, 250, paint);
        } else if (pin instanceof AudioGuidePin) {
            AudioGuidePin audioGuidePin = (AudioGuidePin) pin;
            radius = audioGuidePin.getRadius();
            paint.setAlpha(51);
            privacyCanvas.drawCircle(250, 250, 250, paint);
        }
        if (radius <= 0) {
            privacyBitmap.recycle();
            return;
        }
        removePinOverlay();
        final ImageOverlayOptions imageOverlayOptions = new ImageOverlayOptions();
        imageOverlayOptions.anchor(0.5f, 0.5f);
        GeoPoint point = pin.getPosition();
        imageOverlayOptions.position(point, radius * 2, radius * 2);
        imageOverlayOptions.image(BitmapDescriptor.fromBitmap(privacyBitmap));
        pinOverlay = mapController.addGroundOverlay(imageOverlayOptions);
    }

    private void refreshMemberCluster() {
        ThreadChecker.check();
        // Diffs the current member markers against the set last applied, on a worker thread, using
        // copies taken on the main thread. With previous ids 1 and 2 and current ids 2 and 3,
        // marker 1 is removed, 2 updated and 3 added. The lists are applied on the main looper
        // before one cluster call.
        memberThread.interrupt();
        final MarkerLayer clusterer = memberClusterer;
        if (mapController == null || clusterer == null) {
            return;
        }
        final HashMap<Long, MapMarker> oldItems = new HashMap<>(previousMemberMarkers);
        final HashMap<Long, MapMarker> mapMarkers = new HashMap<>(memberMarkers);
        memberThread = new Thread(new Runnable() {
            @Override
            @SuppressLint("UseSparseArrays")
            public void run() {
                ThreadChecker.Logger logger = ThreadChecker.startTimer();
                Thread thread = Thread.currentThread();
                final ArrayList<MapMarker> updateItems = new ArrayList<>();
                final ArrayList<MapMarker> addItems = new ArrayList<>();
                final HashMap<Long, MapMarker> newItems = new HashMap<>();
                for (Map.Entry<Long, MapMarker> entry : mapMarkers.entrySet()) {
                    if (thread.isInterrupted()) {
                        logger.log(TAG, "memberCluster stop");
                        return;
                    }

                    long id = entry.getKey();
                    MapMarker mapMarker = entry.getValue();
                    MapMarker oldMapMarker = oldItems.remove(id);
                    if (oldMapMarker != null) {
                        updateItems.add(mapMarker);
                    } else {
                        addItems.add(mapMarker);
                    }
                    newItems.put(id, mapMarker);
                }
                final ArrayList<MapMarker> removeItems = new ArrayList<>(oldItems.values());
                if (thread.isInterrupted()) {
                    logger.log(TAG, "memberCluster stop");
                    return;
                }
                // Replaced only after a pass completes, so an interrupted pass leaves the earlier
                // baseline for the next diff.
                previousMemberMarkers = newItems;
                blinkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ThreadChecker.Logger logger = ThreadChecker.startTimer();
                        clusterer.removeItems(removeItems);
                        clusterer.updateItems(updateItems);
                        clusterer.addItems(addItems);
                        clusterer.cluster();
                        logger.log(TAG, "memberCluster: removeItems: " + removeItems.size() + ", updateItems: "
                                + updateItems.size() + ", addItems: " + addItems.size() + ", position: "
                                + (updateItems.size() > 0 ? updateItems.get(0).getPosition() : null));
                    }
                });
                logger.log(TAG, "memberCluster process: " + addItems.size());
            }
        });
        memberThread.start();
    }

    private void showPin(Pin pin, boolean showPreview) {
        // With showPreview (the initial target) it selects the pin, moves near it and opens the
        // pin panel. From the media list, the first tap only selects it and pans if it is off
        // screen; tapping the already selected pin opens its panel. An open media panel is flagged
        // to reopen.
        MapMarker mapMarker = pinMarkers.get(pin.getId());
        if (mapMarker != null) {
            if (showPreview) {
                selectMarker(mapMarker);
                setSelectedMember(null);
                GeoPoint point = mapMarker.getPosition();
                moveCamera(point, true);
                if (!mediaPanel.isHidden()) {
                    openPanelOnSelect = true;
                }
            } else {
                if (selectedClusterItem == null || !selectedClusterItem.equals(mapMarker)) {
                    selectMarker(mapMarker);
                    setSelectedMember(null);
                    GeoPoint point = mapMarker.getPosition();
                    if (isOutOfScreen(point)) {
                        moveCamera(point, false);
                    }
                    return;
                } else {
                    if (!mediaPanel.isHidden()) {
                        openPanelOnSelect = true;
                    }
                }
            }

            pinPanel.show(pin, members.values());
            mediaPanel.hide();
        }
    }

    private void showRoute(Route item, boolean showPreview) {
        // Toggles a route like showDrawing. With no polylines, it draws them and fits the camera
        // with one fifth of the shorter side as padding. With polylines and showPreview false, it
        // removes them. With showPreview true, it fits again. Routes with no points do not move
        // the camera.
        ArrayList<MapPolyline> overlays = routeOverlays.get(item.getId());
        if (overlays == null) {
            ArrayList<MapPolyline> routeOverlays = addRouteOverlays(item);
            if (routeOverlays == null) {
                return;
            }
            selectMarker(null);
            setSelectedMember(null);
            boolean isEmpty = true;
            PinFilter.LatLngBoundsBuilder boundsBuilder = new PinFilter.LatLngBoundsBuilder();
            for (MapPolyline routeOverlay : routeOverlays) {
                if (mapController != null) {
                    if (routeOverlay.getPoints().size() > 0) {
                        for (GeoPoint point : routeOverlay.getPoints()) {
                            isEmpty = false;
                            boundsBuilder.include(point);
                        }
                    }
                }
            }
            if (isEmpty) {
                return;
            }
            final PinFilter bounds = boundsBuilder.build();
            int width = mapView.getWidth();
            int height = mapView.getHeight();
            int padding = (width > height ? height : width) / 5;
            mapController.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        } else {
            if (!showPreview) {
                removeRouteOverlays(item);
            } else {
                selectMarker(null);
                setSelectedMember(null);
                boolean isEmpty = true;
                PinFilter.LatLngBoundsBuilder boundsBuilder = new PinFilter.LatLngBoundsBuilder();
                for (MapPolyline routeOverlay : overlays) {
                    if (mapController != null) {
                        if (routeOverlay.getPoints().size() > 0) {
                            for (GeoPoint point : routeOverlay.getPoints()) {
                                isEmpty = false;
                                boundsBuilder.include(point);
                            }
                        }
                    }
                }
                if (isEmpty) {
                    return;
                }
                final PinFilter bounds = boundsBuilder.build();
                int width = mapView.getWidth();
                int height = mapView.getHeight();
                int padding = ((width > height ? height : width)) / 5;
                mapController.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            }
        }
    }

    private void removeRouteOverlays(Route route) {
        // No-op before the map is ready; otherwise removes every polyline of the route and its
        // entry.
        ThreadChecker.check();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (mapController == null) {
            return;
        }
        ArrayList<MapPolyline> overlays = routeOverlays.remove(route.getId());
        if (overlays != null) {
            for (MapPolyline overlay : overlays) {
                overlay.remove();
            }
        }
    }

    private ArrayList<MapPolyline> addRouteOverlays(Route route) {
        // Returns the route's polylines, creating them on first call. The map must be ready,
        // otherwise null. The colour string is parsed for each polyline, 9 pixels wide and
        // geodesic.
        ThreadChecker.check();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        if (mapController == null) {
            return null;
        }

        long routeId = route.getId();
        ArrayList<MapPolyline> overlays;

        overlays = routeOverlays.get(routeId);
        if (overlays == null) {
            ArrayList<GeoPoint> points = route.getPoints();
            PolylineOptions options = new PolylineOptions();
            options.width(9F);
            options.color(Color.parseColor(route.getColor()));
            options.geodesic(true);
            // A point at 0 latitude or longitude splits the route into separate lines.
            for (GeoPoint point : points) {
                if (point.latitude == 0 || point.longitude == 0) {
                    // The zero point itself is not drawn. For A, B, (0, 0), C, D, two polylines
                    // [A, B] and [C, D] are appended; a leading zero point adds an empty polyline.
                    routeOverlays.put(routeId, mapController.addPolyline(options));
                    options = new PolylineOptions();
                    options.width(9F);
                    options.color(Color.parseColor(route.getColor()));
                    options.geodesic(true);
                } else {
                    options.add(point);
                }
            }
            routeOverlays.put(routeId, mapController.addPolyline(options));
        }
        return routeOverlays.get(routeId);
    }

    private void createRoute(String name, Integer transport, String color, GeoPoint[] points) {
        // Creates the route without description or transport. On success it draws the route,
        // records it in pendingChanges, re-sorts, reloads the panel, restores all pin markers and
        // returns to pin mode before dismissing the loading dialog.
        GroupApi.createRoute(group, name, null, transport, color, points, new RouteCreateCallback<Group3>() {
            @Override
            public void onResult(ApiError error, Group3 resultGroup, Route item) {
                ThreadChecker.check();
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    addRoute(item, true);
                    pendingChanges.add(DrawingItem.create(ContentItem.of(item), true));
                    sortRoutes();
                    mediaPanel.setItems(selfProfile, pins.values(), drawings.values(),
                            routes.values(), notes.values(), members.values());
                    createRouteView.clear();
                    for (Pin pin : pins.values()) {
                        if (!pinMarkers.containsKey(pin.getId())) {
                            GeoPoint point = pin.getPosition();
                            if (point != null) {
                                addPinMarker(pin, point, false);
                            }
                        }
                    }
                    refreshPinCluster();
                    stateFlags = STATE_PIN;
                    updateActionBar();
                    dismissLoadingDialog();

                    String title = getString(R.string.title_create_route);
                    String message2 = getString(R.string.msg_create_route_success);
                    DialogHelper.showSuccess(requireContext(), title, message2);
                } else {
                    dismissLoadingDialog();
                    String message = getString(R.string.msg_create_route_failed);
                    DialogHelper.showError(requireContext(), message, error);
                }
            }
        });
    }

    private void saveRoute() {
        ThreadChecker.check();
        // Drops the alpha byte from the ARGB colour: 0xFF3366CC gives "ff3366cc" and then
        // "#3366cc". The slice expects eight hex digits, which toHexString yields when the alpha
        // byte is at least 0x10.
        String color = "#".concat(Integer.toHexString(createRouteView.getRouteColor()).substring(2, 8));
        String name = getActionBar().getEditTitleText();
        if (name.length() == 0) {
            name = getActionBar().getEditTitleHintText();
        }
        // Without editingRoute a new route is created. Otherwise the route is updated and its
        // existing polylines get the new colour and points and are shown again. On failure the old
        // polylines are shown again and editing ends.
        if (editingRoute == null) {
            createRoute(name, null, color, createRouteView.getRoutePoints());
        } else {
            RouteShareApi.updateRoute(editingRoute, name, null, null, color, createRouteView.getRoutePoints(),
                    new RouteUpdateCallback<Route>() {
                @Override
                public void onResult(ApiError error, Route route) {
                    ThreadChecker.check();
                    if (!isAdded()) {
                        return;
                    }
                    if (error == null) {
                        if (editingRoute != null) {
                            ArrayList<MapPolyline> overlays = routeOverlays.get(editingRoute.getId());
                            if (overlays != null) {
                                for (MapPolyline overlay : overlays) {
                                    overlay.setColor(Color.parseColor(route.getColor()));
                                    overlay.setPoints(route.getPoints());
                                    overlay.setVisible(true);
                                }
                            }
                        }
                        mediaPanel.setItems(selfProfile, pins.values(), drawings.values(),
                                routes.values(), notes.values(), members.values());

                        createRouteView.clear();

                        for (Pin pin : pins.values()) {
                            if (!pinMarkers.containsKey(pin.getId())) {
                                GeoPoint point = pin.getPosition();
                                if (point != null) {
                                    addPinMarker(pin, point, false);
                                }
                            }
                        }
                        refreshPinCluster();
                        stateFlags = STATE_PIN;
                        updateActionBar();
                        dismissLoadingDialog();
                        String title = getString(R.string.title_update_route);
                        String message2 = getString(R.string.msg_update_route_success);
                        DialogHelper.showSuccess(requireContext(), title, message2);
                    } else {
                        ArrayList<MapPolyline> overlays = routeOverlays.get(editingRoute.getId());
                        if (overlays != null) {
                            for (MapPolyline overlay : overlays) {
                                overlay.setVisible(true);
                            }
                        }
                        editingRoute = null;
                        dismissLoadingDialog();
                        String message = getString(R.string.msg_update_route_failed);
                        DialogHelper.showError(requireContext(), message, error);
                    }
                }
            });
        }
    }

    private void destroyMapFunction() {
        // Drops the controller and every marker and overlay map so the next map rebuilds them. The
        // content maps (pins, routes, drawings, members) are kept for the recreated view.
        ThreadChecker.check();
        ThreadChecker.Logger logger = ThreadChecker.startTimer();

        mapController = null;
        pinClusterer = null;
        memberMarkers.clear();
        previousMemberMarkers.clear();
        pinMarkers.clear();
        drawingOverlays.clear();
        routeOverlays.clear();

        logger.log(TAG, "destroyMapFunction");
    }

    private void initMapFunction(MapController controller) {
        // Runs once the map is ready. It sets up the UI and camera, loads the post's items, builds
        // both cluster layers, adds markers, and then frames the initial target or all content.
        // Pins are added before the layers exist, so their per-pin refreshes find no layer; the
        // loop after layer creation adds the markers and runs one pass.
        ThreadChecker.check();
        ThreadChecker.Logger logger = ThreadChecker.startTimer();

        MapSettings settings = controller.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setCompassEnabled(false);
        settings.setMyLocationButtonEnabled(false);

        createRouteView.bind(mapView, controller);

        // Camera priority: the position saved in onDestroyView, then the user's position, then a
        // fixed fallback coordinate, the last two at zoom 8.
        CameraPosition position = savedCamera;
        if (position == null) {
            GeoPoint point = getMyPosition();
            point = point == null ? new GeoPoint(25.040038, 121.560245) : point;
            CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder();
            builder.target(point);
            builder.zoom(8.0F);
            position = builder.build();
        }
        controller.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        controller.setOnMapClickListener(mapClickListener);
        controller.setOnCameraMoveStartedListener(cameraMoveListener);
        controller.setOnCameraIdleListener(cameraIdleListener);
        controller.setOnMarkerClickListener(markerClickListener);

        ArrayList<Pin> previewPins = new ArrayList<>();
        ArrayList<Route> previewRoutes = new ArrayList<>();
        ArrayList<Drawing> previewDrawings = new ArrayList<>();
        for (ContentItem item : previewContent.getItems()) {
            switch (item.getType()) {
                case ROUTE:
                    previewRoutes.add((Route) item.getContent());
                    break;
                case DRAWING:
                    previewDrawings.add((Drawing) item.getContent());
                    break;
                case POINT:
                    previewPins.add((Pin) item.getContent());
                    break;
                default:
                    break;
            }
        }

        refreshPinsView(previewPins);
        refreshRoutesView(previewRoutes);
        refreshDrawingsView(previewDrawings);

        pinClusterer = new MarkerLayer(requireContext(), controller);
        pinClusterer.setRenderer(new PinOverlayRenderer(requireContext(), controller, pinClusterer));
        pinClusterer.setOnClusterItemClickListener(clusterClickListener);

        memberClusterer = new MarkerLayer(requireContext(), controller);
        memberClusterer.setRenderer(new PinOverlayRenderer(requireContext(), controller, memberClusterer, false));

        // Only the user's own member gets a marker here; other members get one when their location
        // arrives.
        for (Member member : members.values()) {
            if (selfProfile.getId() == member.getId()) {
                MemberLocation location = member.getLocation();
                if (location != null) {
                    addMemberMarker(member, location.getPosition(), false);
                }
            }
        }
        refreshMemberCluster();
        for (Pin pin : pins.values()) {
            GeoPoint point = pin.getPosition();
            if (point != null) {
                addPinMarker(pin, point, false);
            }
        }
        refreshPinCluster();

        boolean showDrawings = false;
        boolean showRoutes = true;
        // A Pin target also draws every route and drawing. A Route or Drawing target shows only
        // itself, since showRoute and showDrawing add its overlay. Without a target, the camera
        // fits all pins, drawing corners and route points with one fifth of the shorter side as
        // padding, and everything is drawn.
        if (initialTarget != null) {
            if (initialTarget instanceof Pin) {
                showPin((Pin) initialTarget, true);
                showDrawings = true;
            } else {
                if (initialTarget instanceof Route) {
                    showRoute((Route) initialTarget, true);
                } else if (initialTarget instanceof Drawing) {
                    showDrawing((Drawing) initialTarget, true);
                }
                showRoutes = false;
            }
            initialTarget = null;
        } else {
            boolean fitBounds = false;
            PinFilter.LatLngBoundsBuilder boundsBuilder = new PinFilter.LatLngBoundsBuilder();
            for (Pin item : pins.values()) {
                boundsBuilder.include(item.getPosition());
                fitBounds = true;
            }

            for (Drawing drawing : drawings.values()) {
                GeoPoint leftTop = drawing.getLeftTop();
                GeoPoint rightTop = drawing.getRightTop();
                GeoPoint leftBottom = drawing.getLeftBottom();
                GeoPoint rightBottom = new GeoPoint(rightTop.latitude + (leftBottom.latitude - leftTop.latitude),
                        leftBottom.longitude - (leftTop.longitude - rightTop.longitude));
                boundsBuilder.include(leftTop);
                boundsBuilder.include(rightTop);
                boundsBuilder.include(leftBottom);
                boundsBuilder.include(rightBottom);
                fitBounds = true;
            }
            for (Route route : routes.values()) {
                for (GeoPoint point : route.getPoints()) {
                    boundsBuilder.include(point);
                    fitBounds = true;
                }
            }

            if (fitBounds) {
                final PinFilter bounds = boundsBuilder.build();
                int width = mapView.getWidth();
                int height = mapView.getHeight();
                int padding = (width > height ? height : width) / 5;
                mapController.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            }
            showDrawings = true;
            showRoutes = true;
        }
        if (showRoutes) {
            for (Route route : routes.values()) {
                addRouteOverlays(route);
            }
        }
        if (showDrawings) {
            for (Drawing item : drawings.values()) {
                addDrawingOverlay(item);
            }
        }
        // Reapplies satellite when it was chosen before the view was rebuilt; see switchMapType.
        if (mapType == MAP_TYPE_SATELLITE) {
            switchMapType();
        }

        logger.log(TAG, "initMapFunction: memberSize(): " + members.values().size()
                + ", pinSize(): " + pins.size());
    }

    private void refreshPinsView(ArrayList<Pin> pinItems) {
        // Adds the pins, sorts them so pending ones lead, and reclusters. The media panel receives
        // routeList and drawingList rather than the maps.
        ThreadChecker.check();
        ThreadChecker.Logger logger = ThreadChecker.startTimer();

        if (pinItems == null) {
            throw new IllegalArgumentException("pins == null");
        }

        for (Pin pin : pinItems) {
            addPin(pin);
        }
        sortPins();
        refreshPinCluster();

        mediaPanel.setItems(selfProfile, pins.values(), drawingList, routeList, notes.values(), members.values());
        logger.log(TAG, "refreshPinsView: pinSize(): " + pinItems.size());
    }

    /**
     * Worker for one pin clustering pass. It filters a marker snapshot off the main thread and
     * posts the result to the host's blinkHandler. There the layer is cleared and refilled with
     * the visible markers, and the selection is restored only if the selected marker survived the
     * filter.
     */
    private static class PinsFilterTask implements Runnable {

        private final GroupPreviewFragment host;
        private final MarkerLayer clusterer;
        private final ArrayList<MapMarker> items;
        private final MapMarker selectedItem;
        private final PinFilter bounds;
        private final boolean zoomedOut;

        private PinsFilterTask(GroupPreviewFragment host, ArrayList<MapMarker> items, MapMarker selectedItem,
                               PinFilter bounds, MarkerLayer clusterer, boolean zoomedOut) {
            this.host = host;
            this.clusterer = clusterer;
            this.items = items;
            this.selectedItem = selectedItem;
            this.bounds = bounds;
            this.zoomedOut = zoomedOut;
        }

        @Override
        public void run() {
            final ThreadChecker.Logger logger = ThreadChecker.startTimer();
            final Thread thread = Thread.currentThread();

            final ArrayList<MapMarker> visibleItems = new ArrayList<>();
            for (MapMarker item : items) {
                if (thread.isInterrupted()) {
                    logger.log(TAG, "pinCluster stop");
                    return;
                }
                // Zoomed out, every pin takes part in clustering; zoomed in, only the pins in view.
                if (zoomedOut || item.equals(selectedItem) || bounds.contains(item.getPosition())) {
                    visibleItems.add(item);
                }
            }
            // Read from the host when the task runs, not from the snapshot, so the latest search
            // result joins the pass.
            final MapMarker searchItem = host.searchResultItem;
            if (searchItem != null) {
                visibleItems.add(searchItem);
            }
            if (thread.isInterrupted()) {
                logger.log(TAG, "pinCluster stop");
                return;
            }
            host.blinkHandler.post(new Runnable() {
                @Override
                public void run() {
                    ThreadChecker.Logger logger = ThreadChecker.startTimer();
                    clusterer.clearItems();
                    clusterer.addItems(visibleItems);
                    if (selectedItem != null && visibleItems.contains(selectedItem)) {
                        clusterer.setSelected(selectedItem, true);
                    }
                    clusterer.cluster();
                    logger.log(TAG, "pinCluster: items: " + visibleItems.size());
                }
            });

            logger.log(TAG, "pinCluster process: " + visibleItems.size());
        }
    }

    /**
     * Logs the three projected corners and then, on the main looper and only while attached, turns
     * drawing off, returns to pin mode and dismisses the loading dialog.
     */
    private static class CreateDrawingTask implements Runnable {
        private final GroupPreviewFragment fragment;
        private final GeoPoint leftTop;
        private final GeoPoint leftBottom;
        private final GeoPoint rightTop;

        private CreateDrawingTask(GroupPreviewFragment fragment, GeoPoint leftTop, GeoPoint leftBottom,
                                  GeoPoint rightTop) {
            this.fragment = fragment;
            this.leftTop = leftTop;
            this.leftBottom = leftBottom;
            this.rightTop = rightTop;
        }

        @Override
        public void run() {
            final ThreadChecker.Logger logger = ThreadChecker.startTimer();
            logger.log(TAG, "keyPoints: leftTop: " + leftTop.latitude + ", " + leftTop.longitude + ", leftBottom: "
                    + leftBottom.latitude + ", " + leftBottom.longitude + ", rightTop: " + rightTop.latitude + ", "
                    + rightTop.longitude);
            fragment.blinkHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!fragment.isAdded()) {
                        return;
                    }
                    fragment.drawerView.setDrawable(false);
                    fragment.stateFlags = STATE_PIN;
                    fragment.updateActionBar();
                    fragment.dismissLoadingDialog();
                }
            });
        }
    }

    /**
     * Sets the fields the fragment reads in onCreateView directly, and records the caller as
     * target so onBackPressed can deliver pendingChanges with requestCode. FragmentNavigator then
     * shows the fragment with the arguments false and 2.
     */
    public static void openFor(final BaseFragment fragment, final int requestCode,
                               final GroupInfo memberInfo, final Group3 group,
                               final GroupPost preview, final RealmBackedCache initialTarget) {
        GroupPreviewFragment newFragment = new GroupPreviewFragment();
        newFragment.setTargetFragment(fragment, requestCode);
        newFragment.selfProfile = memberInfo;
        newFragment.group = group;
        newFragment.previewContent = preview;
        newFragment.initialTarget = initialTarget;
        FragmentNavigator.getInstance().show(newFragment, false, 2);
    }

}
