package com.alrivel.doweing.groupmap2;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.zenlavik.fnmapkit.FNMap;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioRecorder;
import com.alrivel.doweing.audio.AudioRecorderListener;
import com.alrivel.doweing.challenge.AudioMedia;
import com.alrivel.doweing.challenge.BackgroundRunnable;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Event;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.MediaUploader;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.callback.UploadCallback;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.media.MediaListController;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.AudioGuideItemView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.MapInfoView;
import com.alrivel.doweing.fragment.group.view.ViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.manager.LocationShareManager;
import com.alrivel.doweing.manager.callback.ShareCallback;
import com.alrivel.doweing.manager.model.ShareRequest;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.screen.chat.audio.AudioRecordState;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.MultiValueMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    private ArrayList<Event> memberList;
    private GroupMedia activeGroup;

    FNCropTextView cropTextView;
    SelectionTracker routeManager;

    private ImageView imageView;
    private ImageView compassIcon;
    private ImageView statusIcon;
    MapMarker searchMarker;
    private FrameLayout mapContainer;
    private MarkerLayer cameraMarkerLayer;
    private MarkerLayer commentLayer;
    AudioRecordState audioRecordState;
    private DrawingToolBar drawingToolBar;
    DrawerView drawerView;
    private CreateRouteView createRouteView;
    private MapInfoView audioGuideView;
    private MapInfoView speedCamView;
    private GroupLocationSearchView locationSearchView;
    GroupInfo currentGroup;
    Group group;
    private MediaListController mediaListController;
    FNMap map;
    private RelativeLayout rootLayout;
    private SessionManager sessionManager = SessionManager.getInstance();
    private LocationShareManager locationShareManager = LocationShareManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private ViewManager viewManager = ViewManager.getInstance();
    AudioRecorder audioRecorder = AudioRecorder.getInstance();

    /**
     * Starts as an unstarted thread so the first refreshMarkers call has something to interrupt
     * without a null check.
     */
    private Thread firstThread = new Thread();
    /**
     * Re-clusters the pin markers on a new thread. The pinned ids, pin filter, target layer and
     * cluster flag are all read here, before that thread starts. Nothing runs while map or
     * cameraMarkerLayer is null.
     */
    private void refreshMarkers() {
        ThreadChecker.check();
        // Interrupts the previous clustering run before its reference is replaced below. Only the
        // newest run is kept in firstThread.
        firstThread.interrupt();
        MarkerLayer layer = cameraMarkerLayer;
        if (map != null && layer != null) {
            // A copy of the values is taken, so the clustering thread never iterates pinMarkers
            // itself while the listeners below change it.
            ArrayList<MapMarker> markers = new ArrayList<>(pinMarkers.values());
            ArrayList<Long> active = routeManager.getPinnedIds();
            // Pins are clustered below this zoom level
            boolean cluster = map.getCameraPosition().zoom < 18.640644;
            PinFilter filter = map.getState().getDisplayOptions().pinFilter;
            firstThread = new Thread(new ClusterPinsTask(this, markers, active, filter, layer, cluster));
            firstThread.start();
        }
    }

    private ArrayList<MediaItem> firstSearchList = new ArrayList<>();
    /**
     * Applies SelectionTracker diffs to the map. Each callback gets the ids added and removed
     * since the last state. After changing overlays, each refreshes the media list only while
     * mediaPanel is visible.
     */
    private SelectionTracker.Listener mapSelectionListener = new SelectionTracker.Listener() {
        @Override
        public void onRoutesShownChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            Iterator<Long> iterator;
            long routeID;
            Route routeObj;
            for (iterator = added.iterator(); iterator.hasNext();) {
                // A null element in the id lists would throw NullPointerException when it is
                // unboxed to long.
                routeID = iterator.next();
                if (markerCache.get(Long.valueOf(routeID)) == null) {
                    routeObj = routes.get(Long.valueOf(routeID));
                    if (routeObj != null) {
                        getRouteOverlays(routeObj);
                    }
                }
            }
            for (iterator = removed.iterator(); iterator.hasNext();) {
                routeID = iterator.next();
                if (markerCache.get(Long.valueOf(routeID)) != null && !routeManager.isRouteFeatured(routeID)) {
                    routeObj = routes.get(Long.valueOf(routeID));
                    if (routeObj != null) {
                        hideRouteOverlays(routeObj);
                    }
                }
            }
            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }

        @Override
        public void onFeaturesChanged(ArrayList<Long> membersAdded, ArrayList<Long> pinsAdded, ArrayList<Long> drawingsAdded, ArrayList<Long> routesAdded, ArrayList<Long> membersRemoved, ArrayList<Long> pinsRemoved, ArrayList<Long> drawingsRemoved, ArrayList<Long> routesRemoved) {
            boolean refreshMarkers = false;
            Iterator<Long> iterator;
            long pin, route;
            MapMarker mapPin;
            MapOverlay mapDrawing;
            Drawing drawing;
            Route routeObj;
            for (iterator = pinsAdded.iterator(); iterator.hasNext();) {
                pin = iterator.next();
                mapPin = pinMarkers.get(Long.valueOf(pin));
                if (mapPin != null && !mapPin.isHighlighted()) {
                    mapPin.setVisible(false);
                    cameraMarkerLayer.setHighlighted(mapPin, true);
                    refreshMarkers = true;
                }
            }
            for (iterator = drawingsAdded.iterator(); iterator.hasNext();) {
                route = iterator.next();
                mapDrawing = clusterMap.get(Long.valueOf(route));
                if (mapDrawing == null) {
                    drawing = drawings.get(Long.valueOf(route));
                    if (drawing != null) {
                        getDrawingOverlay(drawing);
                    }
                }
            }
            // getResources throws IllegalStateException if the fragment is not attached. The color
            // is read once, before the loop.
            Resources resources = getResources();
            int highlightColor = resources.getColor(R.color.dw_secondary);
            for (iterator = routesAdded.iterator(); iterator.hasNext();) {
                route = iterator.next();
                // Polylines that already exist are recolored in place. A route with no cached
                // polylines is built instead.
                ArrayList<MapPolyline> list = markerCache.get(Long.valueOf(route));
                if (list != null) {
                    Iterator<MapPolyline> iterList = list.iterator();
                    while (iterList.hasNext()) {
                        ((MapPolyline) iterList.next()).setColor(highlightColor);
                    }
                } else {
                    routeObj = routes.get(Long.valueOf(route));
                    if (routeObj != null) {
                        getRouteOverlays(routeObj);
                    }
                }
            }
            for (iterator = pinsRemoved.iterator(); iterator.hasNext();) {
                pin = iterator.next();
                mapPin = pinMarkers.get(Long.valueOf(pin));
                if (mapPin != null && mapPin.isHighlighted()) {
                    // A pin that is still pinned stays hidden in normal form, because it is shown
                    // as a selected marker. Its highlight is cleared either way.
                    if (!routeManager.isPinned(pin)) {
                        mapPin.refreshVisibility();
                        refreshMarkers = true;
                    }
                    cameraMarkerLayer.setHighlighted(mapPin, false);
                }
            }
            for (iterator = drawingsRemoved.iterator(); iterator.hasNext();) {
                route = iterator.next();
                mapDrawing = clusterMap.get(Long.valueOf(route));
                // A drawing that is no longer featured keeps its overlay while it is still
                // focused.
                if (mapDrawing != null && !routeManager.isFocused(route)) {
                    drawing = drawings.get(Long.valueOf(route));
                    if (drawing != null) {
                        removeDrawingOverlay(drawing);
                    }
                }
            }
            for (iterator = routesRemoved.iterator(); iterator.hasNext();) {
                route = iterator.next();
                ArrayList<MapPolyline> list = markerCache.get(Long.valueOf(route));
                if (list != null) {
                    routeObj = routes.get(Long.valueOf(route));
                    if (routeObj != null) {
                        // A route that is no longer featured but is still shown goes back to its
                        // own color. Color.parseColor throws IllegalArgumentException on a
                        // malformed color string.
                        if (routeManager.isRouteShown(Long.valueOf(route))) {
                            int color = Color.parseColor(routeObj.getColor());
                            Iterator<MapPolyline> iterList = list.iterator();
                            while (iterList.hasNext()) {
                                ((MapPolyline) iterList.next()).setColor(color);
                            }
                        } else {
                            hideRouteOverlays(routeObj);
                        }
                    }
                }
            }
            if (refreshMarkers) {
                refreshMarkers();
            }
            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }

        @Override
        public void onHighlightedChanged(ArrayList<Long> pinsAdded, ArrayList<Long> pinsRemoved) {
        }

        @Override
        public void onPinnedChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            Iterator it;
            MapMarker mapPin;
            long pin;
            boolean refreshMarkers = false;
            for (it = added.iterator(); it.hasNext();) {
                pin = (long) it.next();
                mapPin = pinMarkers.get(Long.valueOf(pin));
                if (mapPin != null && !mapPin.isExpanded()) {
                    mapPin.setVisible(false);
                    cameraMarkerLayer.setSelected(mapPin, true);
                    refreshMarkers = true;
                }
            }
            for (it = removed.iterator(); it.hasNext();) {
                pin = (long) it.next();
                mapPin = pinMarkers.get(Long.valueOf(pin));
                if (mapPin != null && mapPin.isExpanded()) {
                    if (!routeManager.isPinFeatured(pin)) {
                        mapPin.refreshVisibility();
                        refreshMarkers = true;
                    }
                    cameraMarkerLayer.setSelected(mapPin, false);
                }
            }
            if (refreshMarkers) {
                refreshMarkers();
            }
            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }

        @Override
        public void onFocusedChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            Iterator it;
            long drawingID;
            MapOverlay mapDrawing;
            Drawing drawing;
            for (it = added.iterator(); it.hasNext();) {
                drawingID = (long) it.next();
                mapDrawing = clusterMap.get(Long.valueOf(drawingID));
                if (mapDrawing == null) {
                    drawing = drawings.get(Long.valueOf(drawingID));
                    if (drawing != null) {
                        getDrawingOverlay(drawing);
                    }
                }
            }
            for (it = removed.iterator(); it.hasNext();) {
                drawingID = (long) it.next();
                mapDrawing = clusterMap.get(Long.valueOf(drawingID));
                if (mapDrawing != null && !routeManager.isDrawingFeatured(drawingID)) {
                    drawing = drawings.get(Long.valueOf(drawingID));
                    if (drawing != null) {
                        removeDrawingOverlay(drawing);
                    }
                }
            }
            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }

        @Override
        public void onSelectedChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            Iterator<Long> iterator;
            MapMarker comb;
            for (iterator = added.iterator(); iterator.hasNext();) {
                long key = iterator.next();
                comb = clusterItems.get(Long.valueOf(key));
                if (comb != null && !comb.isExpanded()) {
                    commentLayer.setSelected(comb, true);
                }
            }
            for (iterator = removed.iterator(); iterator.hasNext();) {
                long key = iterator.next();
                comb = clusterItems.get(Long.valueOf(key));
                if (comb != null && comb.isExpanded()) {
                    commentLayer.setSelected(comb, false);
                }
            }
            // currentGroup must be set here. North-up is turned off when the current group drops
            // out of the selection and isFlagSet holds.
            if (!routeManager.isSelected(currentGroup.getId()) && isFlagSet()) {
                setNorthUp(false);
            }
            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }
    };

    private DrawerView.DrawerListener drawerListener = new DrawerView.DrawerListener() {
        @Override
        public GeoPoint getLocation(int x, int y) {
            return null;
        }

        @Override
        public void onDrawingFinished(DrawerView view) {
        }

        // With no toolbar, the undo and redo state is dropped.
        @Override
        public void onUndoRedoChanged(boolean canUndo, boolean canRedo) {
            if (drawingToolBar != null) {
                drawingToolBar.setUndoEnabled(canUndo);
                drawingToolBar.setRedoEnabled(canRedo);
            }
        }
    };

    private DrawingToolBar.DrawingToolCallback toolbarListener = new DrawingToolBar.DrawingToolCallback() {
        @Override
        public void onUndo() {
            if (drawerView != null && drawerView.canUndo()) {
                drawerView.undo();
            }
        }

        // Tools 0 to 3 select a pen color and 4 selects the eraser. Any other value leaves
        // drawerView unchanged. drawerView must be set before a tool is selected.
        @Override
        public void onToolSelected(int tool) {
            int color;
            switch (tool) {
                case 0:
                    color = R.color.dw_primary;
                    break;
                case 1:
                    color = R.color.dw_secondary;
                    break;
                case 2:
                    color = R.color.dw_danger;
                    break;
                case 3:
                    color = R.color.dw_safe;
                    break;
                case 4:
                    drawerView.setMode(DrawerView.Mode.ERASER);
                    return;
                default:
                    return;
            }
            // The mode is set back to DRAW before the pen color, so picking a color after the
            // eraser returns to drawing.
            drawerView.setMode(DrawerView.Mode.DRAW);
            drawerView.setPenColor(getResources().getColor(color));
        }

        @Override
        public void onRedo() {
            if (drawerView != null && drawerView.canRedo()) {
                drawerView.redo();
            }
        }
    };

    private GroupLocationSearchView.LocationSearchListener locationSearchListener = new GroupLocationSearchView.LocationSearchListener() {
        @Override
        public void onLocationSelected(String name, GeoPoint location) {
            ThreadChecker.check();
            // Ignored once the fragment is detached, since the steps below need its views.
            if (!isAdded()) {
                return;
            }
            hideMapOverlays();
            locationSearchView.setVisibility(View.GONE);
            refreshActionBar();
            moveCameraTo(location, true);
            removeRouteOverlay();
            // Replaces any previous search marker.
            searchMarker = new MapMarker(location);
            refreshMarkers();
        }

        @Override
        public void onDismiss() {
            refreshActionBar();
        }
    };

    /**
     * Every recorder callback must pass ThreadChecker.check before touching audioRecordState or
     * mediaList.
     */
    AudioRecorderListener audioRecorderListener = new AudioRecorderListener() {
        @Override
        public void onProgress(int seconds) {
            ThreadChecker.check();
            // Duration and elapsed both take the latest progress value, for example 12 after 12
            // seconds.
            audioRecordState.duration = seconds;
            audioRecordState.elapsed = seconds;
        }

        @Override
        public void onStart(AudioRecorder recorder) {
            ThreadChecker.check();
            audioRecordState.recording = true;
            // Every recording starts out marked too short. onStop discards it unless this flag has
            // been cleared by then.
            audioRecordState.tooShort = true;
        }

        @Override
        public void onLimitReached(AudioRecorder recorder, String path) {
            ThreadChecker.check();
            File file = new File(path);
            // Each recording is moved to the same voice/tempAudio.wav file, replacing the last
            // one. The checks short-circuit: the parent directory must exist or be created, then
            // any old file is deleted, then the rename runs. If any step fails, the file at the
            // original path is uploaded instead.
            File target = new File(MyApplication.dataPath + "voice/", "tempAudio.wav");
            if ((target.getParentFile().exists() || target.getParentFile().mkdirs())
                    && (!target.exists() || target.delete()) && file.renameTo(target)) {
                file = target;
            }
            audioRecordState.recording = false;
            audioRecordState.elapsed = 0;
            // Only one audio clip may be pending at a time
            for (int i = 0; i < mediaList.size(); i++) {
                if (mediaList.get(i) instanceof AudioMedia) {
                    mediaList.remove(i);
                    // Stepping back keeps the element that remove shifted into index i from being
                    // skipped.
                    i--;
                }
            }
            // On an upload error nothing is added and pending photos are not sent. Only the first
            // returned media is used, so the list must not be empty.
            MediaUploader.upload(new File[]{file}, new UploadCallback() {
                @Override
                public void onResult(ApiError error, ArrayList<GroupMedia> list) {
                    if (error != null) {
                        return;
                    }
                    GroupMedia media = list.get(0);
                    activeGroup = media;
                    audioRecordState.media = media;
                    if (activeGroup instanceof AudioMedia) {
                        mediaList.add(media);
                    }
                    sendPendingPhotos();
                }
            });
        }

        @Override
        public void onCancel(AudioRecorder recorder) {
            ThreadChecker.check();
            audioRecordState.recording = false;
            audioRecordState.elapsed = 0;
        }

        @Override
        public void onStop(AudioRecorder recorder, String path) {
            ThreadChecker.check();
            File file;
            if (!audioRecordState.tooShort) {
                file = new File(path);
                File target = new File(MyApplication.dataPath + "voice/", "tempAudio.wav");
                if ((target.getParentFile().exists() || target.getParentFile().mkdirs())
                        && (!target.exists() || target.delete()) && file.renameTo(target)) {
                    file = target;
                }
            } else {
                audioRecordState.duration = 0;
                file = null;
            }
            audioRecordState.recording = false;
            audioRecordState.elapsed = 0;
            // Same rule as in onLimitReached: any pending audio clip is dropped before the new one
            // is added.
            for (int i = 0; i < mediaList.size(); i++) {
                if (mediaList.get(i) instanceof AudioMedia) {
                    mediaList.remove(i);
                    i--;
                }
            }
            // A recording that is too short is not uploaded, but pending photos are still sent
            // right away.
            if (file != null) {
                MediaUploader.upload(new File[]{file}, new UploadCallback() {
                    @Override
                    public void onResult(ApiError error, ArrayList<GroupMedia> list) {
                        if (error != null) {
                            return;
                        }
                        GroupMedia media = list.get(0);
                        activeGroup = media;
                        audioRecordState.media = media;
                        if (media instanceof AudioMedia) {
                            mediaList.add(media);
                        }
                        sendPendingPhotos();
                    }
                });
            } else {
                sendPendingPhotos();
            }
        }
    };

    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;

    private HashMap<Long, MapMarker> clusterItems = new HashMap<>();
    private HashMap<Long, MapMarker> pinMarkers = new HashMap<>();

    HashMap<Long, Chat> chats = new HashMap<>();
    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();
    private HashMap<Long, MapOverlay> clusterMap = new HashMap<>();
    private MultiValueMap<Long, MapPolyline> markerCache = new MultiValueMap<>();

    LinkedHashMap<Long, Route> routes = new LinkedHashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private ArrayList<GroupMedia> mediaList = new ArrayList<>();

    /**
     * Only acts while the loading dialog is showing. START shows the downloading state and IDLE
     * hides it. audioGuideView must be an AudioGuideItemView for either branch.
     */
    private AppDataStore.StatusListener statusListener = new AppDataStore.StatusListener() {
        @Override
        public void onStatus(AppDataStore.DownloadType type, AppDataStore.Status status) {
            Logger.log(TAG, "onStatus(), type = " + type + ", status = " + status);
            if (isLoadingDialogShowing() && type != AppDataStore.DownloadType.AUDIO_GUIDE && status == AppDataStore.Status.START) {
                ((AudioGuideItemView) audioGuideView).showDownloading();
            } else if (isLoadingDialogShowing() && type != AppDataStore.DownloadType.AUDIO_GUIDE && status == AppDataStore.Status.IDLE) {
                ((AudioGuideItemView) audioGuideView).hideDownloading();
            }
        }
    };

    /**
     * Whether to stop or start depends on the ids held by locationShareManager, not on the group's
     * own flag. Group fields change only after the manager reports success. On failure, done runs
     * right away and the group is left as it was.
     */
    private void toggleLocationSharing() {
        if (locationShareManager.getSharingGroupIds().contains(group.getId())) {
            locationShareManager.stopSharing(Long.valueOf(group.getId()), new ShareCallback() {
                @Override
                public void onResult(boolean success, Runnable done) {
                    if (success) {
                        new BackgroundTask(new BackgroundRunnable() {
                            @Override
                            public void run() {
                                group.setSharing(false);
                                // done is passed to post instead of being run inside the
                                // BackgroundTask.
                                post(done);
                            }
                        }).start();
                    } else {
                        done.run();
                    }
                }
            });
        } else {
            // Location is shared for eight hours
            long endTime = System.currentTimeMillis() + 28800000L;
            // endTime is computed once, so the request and the stored group end time match. For
            // example, a start of 1,000,000 ms gives 1,000,000 + 8 × 3,600,000 = 29,800,000 ms.
            ShareRequest request = new ShareRequest(group.getId(), endTime, group.getName(),
                    group.getIconUrl());
            locationShareManager.startSharing(requireActivity(), request, new ShareCallback() {
                @Override
                public void onResult(boolean success, Runnable done) {
                    if (success) {
                        new BackgroundTask(new BackgroundRunnable() {
                            @Override
                            public void run() {
                                group.setSharing(true);
                                // This literal must stay equal to the one used for endTime.
                                group.setShareDuration(28800000L);
                                group.setShareEndTime(endTime);
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        done.run();
                                        // After done runs, every search item whose user passes
                                        // ViewManager.isOwner for the current group is refreshed.
                                        for (MediaItem item : firstSearchList) {
                                            if (ViewManager.isOwner(item.userId, currentGroup.getId())) {
                                                refreshUserItem(item.userId);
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
}
