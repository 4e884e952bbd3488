/*
 * Lets the user pick a place on a map and sketch over it, then saves, uploads and registers the
 * sketch. The screen has two modes. In select-place mode the search container is shown and the
 * drawing overlay is hidden. In draw mode the overlay sits above the map. Confirming a sketch
 * converts three overlay corners to map coordinates and starts SaveDrawingTask on a new thread.
 * SaveDrawingTask, FileReadyRunnable, UploadProgressListener and UploadResultHandler then reach
 * back into this fragment's package-private fields (drawerView, loadingDialog, session) and
 * methods. They finish in showCreateSuccess or showCreateFailure.
 */
package com.alrivel.doweing.drawing;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenlavik.fnmapkit.AbstractProjection;
import com.zenlavik.fnmapkit.CameraUpdate;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.MapUtils;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.PieProgressDialog;

public class CreateDrawingFragment extends BaseFragment {

    /**
     * Its lifecycle is forwarded by hand from onPause, onResume and onDestroyView.
     */
    private FNMapView mapView;
    /**
     * Package-private because SaveDrawingTask reads it off the main thread to render the sketch to
     * a file.
     */
    DrawerView drawerView;
    private GroupLocationSearchView searchView;
    private FrameLayout searchContainer;
    /**
     * Null until onMapReady fires, so moveMapTo and saveDrawing return early before then.
     */
    private MapController map;
    private GpsManager locationProvider = GpsManager.getInstance();
    /**
     * Only assigned in setupMap, and only when a last known location exists; otherwise it stays
     * null and the camera is left untouched.
     */
    private CameraPosition cameraPosition;
    /**
     * Created in onCreate against a 1080x1920 reference size and shared by the inflated layout and
     * the drawing tool bar.
     */
    private AutoScaler screenScaler;

    /**
     * Non-null only between ensureLoadingDialog and dismissLoading; UploadProgressListener writes
     * upload percentages into it.
     */
    PieProgressDialog loadingDialog;

    private static final int VIEW_TYPE_SELECT_PLACE = 0;
    private static final int VIEW_TYPE_DRAW = 1;

    /**
     * Assigned by showCreateDrawing before the fragment opens, and later passed to
     * GroupApi.createDrawing.
     */
    Group3 session;

    /**
     * Holds VIEW_TYPE_SELECT_PLACE or VIEW_TYPE_DRAW; onBackPressed uses it to decide whether back
     * leaves draw mode or the screen.
     */
    private int mode;

    /**
     * Set only after a successful create with a BaseFragment target; while non-null, onBackPressed
     * returns it as the result instead of changing mode.
     */
    private Intent resultIntent;

    /**
     * Attached when the start button is pressed; only onHistoryChanged acts, mirroring undo and
     * redo availability onto the tool bar buttons.
     */
    private DrawerView.DrawerListener drawingListener = new DrawerView.DrawerListener() {

        @Override
        public void onHistoryChanged(boolean redoEnabled, boolean undoEnabled) {
            if (locationPanel != null) {
                locationPanel.setRedoEnabled(redoEnabled);
                locationPanel.setUndoEnabled(undoEnabled);
            }
        }

        @Override
        public GeoPoint toGeoPoint(int x, int y) {
            return null;
        }

        @Override
        public void onDraw(DrawerView drawerView) {

        }
    };

    private DrawingToolBar locationPanel;

    private DrawingToolBar.DrawingToolCallback drawModeListener = new DrawingToolBar.DrawingToolCallback() {
        @Override
        public void onRedo() {
            if (drawerView != null && drawerView.canRedo())
                drawerView.redo();
        }

        @Override
        public void onColorSelected(int color) {
            // Indexes 0 to 3 switch to DRAW with a fixed pen colour, and 4 switches to ERASER
            // without changing the pen. Any other index does nothing, so the current mode and
            // colour stay.
            switch (color) {
                case 0:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                    break;
                case 1:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_secondary));
                    break;
                case 2:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_danger));
                    break;
                case 3:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_safe));
                    break;
                case 4:
                    drawerView.setMode(DrawerView.DrawMode.ERASER);
                    break;
            }
        }

        @Override
        public void onUndo() {
            if (drawerView != null && drawerView.canUndo())
                drawerView.undo();
        }
    };
    private GroupLocationSearchView.LocationSearchListener searchListener = new GroupLocationSearchView.LocationSearchListener() {

        @Override
        public void onLocationSelected(String foundedAddress, GeoPoint point) {
            ThreadChecker.check();
            // The search result can arrive after the fragment is detached, and the code below
            // needs a live view and context.
            if (!isAdded()) return;

            searchView.setVisibility(View.GONE);

            // The select-place mode is restored before panning so the action bar and overlay match
            // the map the user lands on. showInMinZoom is true, so a too-far or too-close zoom is
            // reset.
            enterSelectPlaceMode();

            moveMapTo(point, true);
        }

        @Override
        public void onDismiss() {
            enterSelectPlaceMode();
        }
    };

    /**
     * Puts the new drawing id on the activity's intent only when the target is a BaseFragment.
     * Dismissing the success dialog calls onBackPressed, and the non-null resultIntent makes it
     * deliver the result and pop back to the target.
     */
    void showCreateSuccess(final long drawingId) {
        if (getTargetFragment() instanceof BaseFragment) {
            resultIntent = requireActivity().getIntent();
            resultIntent.putExtra("EXTRA_CREATE_DRAWING", drawingId);
        }

        dismissLoading();
        DialogHelper.showCustomDialog(requireContext(), getString(R.string.title_create_drawing), getString(R.string.msg_create_drawing_success), null, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                onBackPressed();
            }
        });
    }

    void showCreateFailure(ApiError apiError) {
        dismissLoading();
        DialogHelper.showErrorDialog(requireContext(), getString(R.string.msg_create_drawing_failed), apiError);
    }

    /**
     * Hides the built-in zoom, compass and my-location controls. When a last known fix exists, the
     * camera is centred on it at zoom 17; otherwise the map keeps its default view.
     */
    private void setupMap(MapController map) {
        MapSettings settings = map.getSettings();
        settings.setZoomControlsEnabled(false);
        settings.setCompassEnabled(false);
        settings.setMyLocationButtonEnabled(false);

        Location lastLocation = locationProvider.getLastKnownLocation();
        if (lastLocation != null) {
            CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder();
            builder.target(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
            builder.zoom(17);
            cameraPosition = builder.build();
        }

        if (cameraPosition != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void moveMapTo(GeoPoint position, boolean showInMinZoom) {
        moveMapTo(position, showInMinZoom, null);
    }

    /**
     * For example, at zoom 8 with showInMinZoom true the camera animates to the position at zoom
     * 15. At zoom 14 it only pans, and only if MapUtils.distance from the current target exceeds
     * 1. Otherwise update stays null and nothing moves. The callback, when given, is handed to
     * animateCamera.
     */
    private void moveMapTo(GeoPoint position, boolean showInMinZoom, MapController.CameraCallback callback) {
        ThreadChecker.check();
        if (map == null) return;

        CameraUpdate update = null;

        CameraPosition cameraPosition = map.getCameraPosition();
        // Out-of-range zoom is reset to 15; otherwise only pan when the target moved noticeably
        if (showInMinZoom && (cameraPosition.zoom < 11 || cameraPosition.zoom > 19)) update = CameraUpdateFactory.newGeoPointZoom(position, 15);
        else if (MapUtils.distance(cameraPosition.target, position) > 1) update = CameraUpdateFactory.newGeoPoint(position);

        if (update != null) {
            if (callback != null) map.animateCamera(update, callback);
            else map.animateCamera(update);
        }
    }

    /**
     * The target fragment and request code are stored so that onBackPressed can hand the created
     * drawing back through onFragmentResult.
     */
    public static void showCreateDrawing(GroupInfo group, Group3 session, BaseFragment target, int requestCode) {
        CreateDrawingFragment fragment = new CreateDrawingFragment();
        fragment.setTargetFragment(target, requestCode);
        fragment.session = session;
        FragmentNavigator.getInstance().open(fragment, false);
    }

    /**
     * Shows the overlay over the map and hides the search container, then rebuilds the action bar
     * with a back button and a finish button.
     */
    private void enterDrawMode() {
        mode = VIEW_TYPE_DRAW;
        drawerView.setVisibility(View.VISIBLE);
        searchContainer.setVisibility(View.GONE);

        final FNActionBar actionBar = getFNActionBar();
        actionBar.reset();
        actionBar.setBarStyle(true, getResources().getColor(R.color.dw_white), 1);
        actionBar.setAllowIndicatorShown(false);
        // 1: locked closed
        getDrawerLayout().setDrawerLockMode(1);

        actionBar.setTitleText(getString(R.string.title_drawing_draw), Gravity.CENTER, null);
        actionBar.setHint(getString(R.string.drawing_draw_message));
        actionBar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                onBackPressed();
            }
        });
        actionBar.setRightButton(getString(R.string.confirm_finish), getResources().getColor(R.color.dw_primary), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ThreadChecker.check();
                // The progress dialog is shown before the connectivity check and dismissed again
                // if there is no network, so it never lingers without a save in progress.
                ensureLoadingDialog();

                locationPanel.dismiss();
                ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectionReceiver.ConnectionListener() {

                    @Override
                    public void onConnectionChanged(boolean connected) {
                        if (connected) {
                            saveDrawing();
                        } else {
                            dismissLoading();
                            DialogHelper.showMessageDialog(requireContext(), getString(R.string.title_create_drawing), getString(R.string.msg_no_network));
                        }
                    }
                });
            }
        });
    }

    /**
     * If the map is not ready, the dialog opened by the finish button is closed here, since
     * nothing would close it later. The overlay's top-left, top-right and bottom-left pixel
     * corners are projected to geo points; the bottom-right corner is not passed on. The file is
     * written on a new thread, and the result comes back through FileReadyRunnable on the UI
     * thread.
     */
    private void saveDrawing() {
        ThreadChecker.check();
        if (map == null) {
            dismissLoading();
            return;
        }
        AbstractProjection projection = map.getProjection();

        GeoPoint topLeft = projection.fromScreenLocation(new Point(0, 0));
        GeoPoint topRight = projection.fromScreenLocation(new Point(drawerView.getWidth(), 0));
        GeoPoint bottomLeft = projection.fromScreenLocation(new Point(0, drawerView.getHeight()));

        SaveDrawingTask saveDrawingTask = new SaveDrawingTask(this, topLeft, bottomLeft, topRight);
        new Thread(saveDrawingTask).start();
    }

    /**
     * Hides the overlay and shows the search container, so map gestures reach the map and the user
     * can pan to a place. The action bar is rebuilt with a start button.
     */
    private void enterSelectPlaceMode() {
        mode = VIEW_TYPE_SELECT_PLACE;
        drawerView.setVisibility(View.GONE);
        searchContainer.setVisibility(View.VISIBLE);

        final FNActionBar actionBar = getFNActionBar();
        actionBar.reset();
        actionBar.setBarStyle(true, getResources().getColor(R.color.dw_white), 1);
        actionBar.setAllowIndicatorShown(false);
        getDrawerLayout().setDrawerLockMode(1);

        actionBar.setTitleText(getString(R.string.title_drawing_select_place), Gravity.CENTER, null);
        actionBar.setHint(getString(R.string.drawing_select_place_message));
        actionBar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                onBackPressed();
            }
        });
        actionBar.setRightButton(getString(R.string.confirm_start), getResources().getColor(R.color.dw_primary), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ThreadChecker.check();
                // Old strokes are cleared and the pen is reset to the primary colour before draw
                // mode begins. Each new sketch therefore starts blank in the default colour,
                // whatever the previous session left behind.
                drawerView.clear();
                drawerView.setDrawable(true);
                drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                drawerView.setOnDrawingListener(drawingListener);
                enterDrawMode();

                locationPanel.show(getView());
                locationPanel.setCallback(drawModeListener);
            }
        });
    }

    /**
     * Creates and shows at most one dialog; it is stored in the field only after show() is called.
     */
    private void ensureLoadingDialog() {
        ThreadChecker.check();
        if (loadingDialog == null) {
            PieProgressDialog loadingDialog = new PieProgressDialog(requireContext());
            loadingDialog.show();
            this.loadingDialog = loadingDialog;
        }
    }

    /**
     * Package-private and final so the task classes can call it. Calling it when no dialog is open
     * does nothing.
     */
    final void dismissLoading() {
        ThreadChecker.check();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The checks run in priority order. A pending result goes to the target with code -1
     * (Activity.RESULT_OK). An open search is closed. Draw mode returns to select-place mode and
     * hides the tool bar. Only in plain select-place mode does back leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (resultIntent != null) {
            BaseFragment targetFragment = (BaseFragment) getTargetFragment();
            if (targetFragment != null) {
                targetFragment.onFragmentResult(getTargetRequestCode(), -1, resultIntent);
                popBackTo(targetFragment.getClass());
                return;
            }
        }

        if (searchView.isSearching()) {
            searchView.setVisibility(View.GONE);
            enterSelectPlaceMode();
        } else if (mode == VIEW_TYPE_DRAW) {
            enterSelectPlaceMode();
            locationPanel.dismiss();
        } else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenScaler = new AutoScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is scaled against a portrait reference, so the activity is forced into
        // portrait before inflating.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getDrawerLayout().setDrawerLockMode(1);
        getFNActionBar().showBar();

        View view = inflater.inflate(R.layout.fragment_create_drawing, container, false);
        screenScaler.scaleView(view);

        mapView = view.findViewById(R.id.map_view);
        drawerView = view.findViewById(R.id.drawer_view);
        searchView = view.findViewById(R.id.searchview_search_location);
        searchContainer = view.findViewById(R.id.fl_search_loc);

        // A new tool bar is built for each created view; it is shown over the fragment root only
        // when drawing starts.
        locationPanel = new DrawingToolBar(requireActivity(), screenScaler);

        // The map view needs onCreate before getMapAsync; the controller is kept only once
        // onMapReady delivers it.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(MapController map) {
                CreateDrawingFragment.this.map = map;
                setupMap(map);
            }
        });


        // Tapping the search container opens the search view and retitles the action bar. Its back
        // button goes through onBackPressed, which sees isSearching and closes the search.
        searchContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchView.setVisibility(View.VISIBLE);

                FNActionBar actionBar = getFNActionBar();
                actionBar.setCoverMode(false);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(1);

                actionBar.setTitleText(getString(R.string.title_pin_place), Gravity.CENTER, null);
                actionBar.clearHint();
                actionBar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ThreadChecker.check();
                        onBackPressed();
                    }
                });
            }
        });

        searchView.setListener(searchListener);

        // Every new view starts in select-place mode, whatever mode was set before.
        enterSelectPlaceMode();

        return view;
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mapView.onResume();
    }
}
