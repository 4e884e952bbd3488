package com.alrivel.doweing.fragment.group;

import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.AbstractProjection;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioPlayListener;
import com.alrivel.doweing.audio.AudioRecorder;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.base.chat.record.AbstractPostFactory;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.data.ChatContent;
import com.alrivel.doweing.data.CheckInMember;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.data.GroupConstants;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.data.Post;
import com.alrivel.doweing.challenge.RealmThread;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.TrackingGroup;
import com.alrivel.doweing.challenge.User;
import com.alrivel.doweing.data.UserLocation;
import com.alrivel.doweing.data.VoiceContent;
import com.alrivel.doweing.challenge.callback.GroupCallback;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.AudioGuideItemView;
import com.alrivel.doweing.fragment.group.view.CheckInItemView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.DistanceLabel;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.panel.PinPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroupMapFragment extends BaseFragment {

    /**
     * Shared by all instances and read without a null check in several methods, so it must be set
     * before they run.
     */
    public static Group currentGroup;
    static final String TAG = GroupMapFragment.class.getSimpleName();

    /**
     * The values are distinct bits, but actionMode is only ever assigned one of them at a time
     * here.
     */
    private static final int MODE_IDLE = 0x01;
    private static final int MODE_CREATING_PIN = 0x02;
    private static final int MODE_CREATING_ROUTE = 0x08;
    private static final int MODE_TRACKING = 0x40;

    FNCropTextView cropTextView;
    private ImageView mapSwitchImage;
    private ImageView compassIcon;
    private FrameLayout containerFrame3;
    private FrameLayout bottomLayout;
    private FrameLayout containerFrame1;
    private FrameLayout containerFrame2;
    MapMarker selectedMarker;
    private FrameLayout chatLayout;
    private FrameLayout audioGuideLayout;
    private FrameLayout autoTrackingLayout;
    private MarkerLayer mPinOverlay;
    private FrameLayout checkInLayout;
    private FrameLayout containerFrame9;
    private FrameLayout containerFrame10;
    private FNUnreadImageView unreadImage;
    private GroupMemberPopup headerHelper;
    private GroupView presenter;
    private GroupMapPresenter mapPresenter;
    AbstractPostFactory dataLoader;
    private View overlayView;
    DrawerView drawerView;
    PieProgressDialog progressDialog;
    SelectionTracker clusterTracker;
    private CreateRouteView createRouteView;
    private PieProgressDialog overlayWidget;
    private DetailDialogView checkInView;
    private DetailDialogView audioGuideView;
    private DetailDialogView extraPanel;
    private String pendingText;
    private TextView pointToggleText;
    GroupInfo groupInfo;
    private RelativeLayout mapContainer;
    private Post selectedPost;
    private FNMapView mapView;
    private ArrayList<Pin> pinList;
    private GroupPinSlidingUpPanel pinPanel;
    GroupBottomChatPanel chatPanel;
    private ChatContent currentUser;
    MapController map;
    private MapController mapView2;
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager cacheManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private CacheManager preferenceManager = CacheManager.getInstance();
    private GroupViewManager clusterManager = GroupViewManager.getInstance();
    /**
     * Keyed by user id; pinMarkersById uses the same ids, as the member lookups show.
     */
    HashMap<Long, User> membersById = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    private ArrayList<ChatContent> chatList = new ArrayList<>();
    private HashMap<Long, MapMarker> pinMarkersById = new HashMap<>();
    private ArrayList<MediaItem> drawingItems = new ArrayList<>();
    private ArrayList<MediaItem> audioGuideItems = new ArrayList<>();
    private boolean cameraAnimating = false;
    int actionMode = MODE_IDLE;
    private TrackingGroup activeTrackingGroup = null;
    private boolean allPinsVisible = false;
    private DistanceLabel distanceDialog = null;

    /**
     * Only text can change after construction; isNew and content are fixed.
     */
    private static class PendingContent {
        String text;
        final boolean isNew;
        final ChatContent content;

        PendingContent(boolean isNew, ChatContent content) {
            this.isNew = isNew;
            this.content = content;
        }
    }

    AudioPlayListener voiceListener = new AudioPlayListener() {

        @Override
        public void onCancelRequested(AudioRecorder recorder) {
            ThreadChecker.checkThread();
            dataLoader.recording = true;
            dataLoader.cancelled = true;
        }

        @Override
        public void onRecordAborted(AudioRecorder recorder) {
            ThreadChecker.checkThread();
            dataLoader.recording = false;
            dataLoader.progress = 0;
        }

        @Override
        public void onLevelChanged(int level) {
            ThreadChecker.checkThread();
            dataLoader.volume = level;
            dataLoader.progress = level;
        }

        @Override
        public void onRecordCompleted(AudioRecorder recorder, String fullName) {
            ThreadChecker.checkThread();
            // move the recording to the fixed temp file, keep the original path if that fails
            File originFile = new File(fullName);
            // Every recording goes to the same fixed name under the voice folder, so each new one
            // replaces the previous temp file.
            File inputFile = new File(MyApplication.storagePath + "voice/", "tempAudio.wav");
            if (inputFile.getParentFile().exists() || inputFile.getParentFile().mkdirs()) {
                // Any earlier temp file is deleted first, since File.renameTo may fail onto an
                // existing target; if the delete or rename fails, the recording stays at its
                // original path so the import still gets a file.
                if (inputFile.exists() && !inputFile.delete()) {
                    inputFile = originFile;
                } else if (!originFile.renameTo(inputFile)) {
                    inputFile = originFile;
                }
            } else {
                inputFile = originFile;
            }

            dataLoader.recording = false;
            dataLoader.progress = 0;
            // Removing at i shifts the next element into slot i, so i-- makes the loop check that
            // slot again; afterwards chatList holds no VoiceContent, and at most one is added back
            // per recording.
            for (int i = 0; i < chatList.size(); i++) {
                if (chatList.get(i) instanceof VoiceContent) {
                    chatList.remove(i);
                    i--;
                }
            }
            // inputFile is reassigned above, so the callback needs an effectively final copy.
            File finalInputFile = inputFile;
            DrawingExporter.importMediaFiles(new File[]{finalInputFile}, new GroupCallback() {
                @Override
                public void onResult(ApiError error, ArrayList<ChatContent> cts) {
                    // On error nothing is sent and the waiting dialog is not shown; the old voice
                    // item has already been removed from chatList. On success the list is read at
                    // index 0, so it must not be empty.
                    if (error != null) return;
                    ChatContent ct = cts.get(0);

                    currentUser = ct;
                    dataLoader.voiceItem = ct;
                    // A non-voice result still becomes voiceItem and still triggers sending; it
                    // just isn't added to chatList.
                    if (currentUser instanceof VoiceContent) {
                        chatList.add(ct);
                    }
                    sendPendingMessages();
                }
            });
        }

        @Override
        public void onRecordStopped(AudioRecorder recorder, String fullName) {
            ThreadChecker.checkThread();
            File originFile;
            File inputFile;
            // The cancelled flag set in onCancelRequested decides here whether the file is
            // imported at all.
            if (!dataLoader.cancelled) {
                originFile = new File(fullName);
                File inputFile1 = new File(MyApplication.storagePath + "voice/", "tempAudio.wav");
                // The && chain short-circuits, so the rename is tried only when the folder exists
                // and no old temp file is left; originFile points at the temp file only if the
                // rename succeeded.
                if ((inputFile1.getParentFile().exists() || inputFile1.getParentFile().mkdirs())
                        && (!inputFile1.exists() || inputFile1.delete()) && originFile.renameTo(inputFile1)) {
                    originFile = inputFile1;
                }
                inputFile = originFile;
            } else {
                inputFile = null;
                dataLoader.volume = 0;
            }
            dataLoader.recording = false;
            dataLoader.progress = 0;
            for (int i = 0; i < chatList.size(); i++) {
                if (chatList.get(i) instanceof VoiceContent) {
                    chatList.remove(i);
                    i--;
                }
            }
            if (inputFile != null) {
                DrawingExporter.importMediaFiles(new File[]{inputFile}, new GroupCallback() {
                    @Override
                    public void onResult(ApiError error, ArrayList<ChatContent> cts) {
                        if (error != null) return;
                        ChatContent ct = cts.get(0);

                        currentUser = ct;
                        dataLoader.voiceItem = ct;

                        if (ct instanceof VoiceContent) {
                            chatList.add(ct);
                        }
                        sendPendingMessages();
                    }
                });
            } else {
                // A cancelled recording still sends what is left in chatList, minus any voice
                // items.
                sendPendingMessages();
            }
        }
    };

    private AppDataStore.StatusListener statusListener = new AppDataStore.StatusListener() {
        @Override
        public void onStatus(AppDataStore.DownloadType type, AppDataStore.DownloadStatus status) {
            Logger.log(TAG, "onStatus(), type = " + type + ", status = " + status);
            // Only START and IDLE change the animation, and only while the media popup is showing;
            // audioGuideView is then cast to AudioGuideItemView.
            if (isMediaPopupShowing() && type != AppDataStore.DownloadType.AUDIO_GUIDE
                    && status == AppDataStore.DownloadStatus.START) {
                ((AudioGuideItemView) audioGuideView).startAnimation();
            } else if (isMediaPopupShowing() && type != AppDataStore.DownloadType.AUDIO_GUIDE
                    && status == AppDataStore.DownloadStatus.IDLE) {
                ((AudioGuideItemView) audioGuideView).stopAnimation();
            }
        }
    };

    private void updatePointToggleText() {
        ThreadChecker.checkThread();
        // Needs an attached context; the label follows allPinsVisible.
        pointToggleText.setText(getContext()
                .getString(allPinsVisible ? R.string.btn_hide_point : R.string.btn_show_point));
    }

    /**
     * The overlay view goes first. The distance label and marker are removed only while
     * mPinOverlay exists, but selectedMarker is cleared either way, and member views are refreshed
     * even when nothing was removed.
     */
    private void removeSelectedMarker() {
        View view = overlayView;
        if (view != null) {
            RelativeLayout container = mapContainer;
            if (container != null) {
                container.removeView(view);
            }
            overlayView = null;
        }
        if (selectedMarker != null) {
            if (mPinOverlay != null) {
                DistanceLabel label = distanceDialog;
                if (label != null) {
                    label.remove();
                    distanceDialog = null;
                }
                mPinOverlay.removeMarker(selectedMarker);
            }
            selectedMarker = null;
        }
        updateMemberViews();
    }

    private void loadVisibleRegion() {
        ThreadChecker.checkThread();
        MapController controller = map;
        // With no map controller, no region is loaded.
        if (controller == null) return;
        AbstractProjection projection = controller.getProjection();
        // Screen corners are taken from drawerView's size, not the map's. The order is top-left,
        // top-right, bottom-left, but the task receives top-left, bottom-left, top-right.
        GeoPoint nLatLng = projection.fromScreenPoint(new Point(0, 0));
        GeoPoint mLatLng = projection.fromScreenPoint(new Point(drawerView.getWidth(), 0));
        GeoPoint mLatLng2 = projection.fromScreenPoint(new Point(0, drawerView.getHeight()));
        new Thread(new DrawingCreateTask(this, nLatLng, mLatLng2, mLatLng)).start();
    }

    private void saveMembersLastLocation() {
        new RealmThread(new BackgroundTask() {
            @Override
            public void run() {
                ThreadChecker.Timing timing = ThreadChecker.startTiming();
                // work on a copy, the markers may change on the UI thread meanwhile
                for (Map.Entry<Long, MapMarker> entry : new HashMap<>(pinMarkersById).entrySet()) {
                    long userId = entry.getKey();
                    GeoPoint location = entry.getValue().getLatLng();
                    User user = membersById.get(userId);
                    if (user != null) {
                        user.setLastLocation(UserLocation.fromGeoPoint(location));
                    }
                }
                timing.log(TAG, "saveMembersLastLocation");
            }
        }).start();
    }

    private void sendPendingMessages() {
        ThreadChecker.checkThread();
        // The waiting dialog is shown before the connection check and hidden here only when there
        // is no network.
        showWaitingDialog();
        ConnectionReceiver.checkConnection(requireContext(), new ConnectionReceiver.Callback() {
            @Override
            public void onResult(boolean connected) {
                if (connected) {
                    ArrayList<PendingContent> list = new ArrayList<>();
                    for (ChatContent content : chatList) {
                        list.add(new PendingContent(true, content));
                    }
                    // Every item goes out marked new. The last argument is 100 per item, e.g.
                    // three items give 300; an empty chatList gives an empty list and 0.
                    sendChatContents(list, 0, 0, list.size() * 100);
                } else {
                    hideWaitingDialog();
                    DialogHelper.showAlert(requireContext(),
                            getString(R.string.msg_send_photo_failed),
                            getString(R.string.msg_no_network));
                }
            }
        });
    }

    private void fitMembersInView() {
        ThreadChecker.checkThread();
        clearSelection();
        ArrayList<Long> members = sessionManager.getMemberIds(currentGroup);
        boolean found = false;
        PinFilter.LatLngBoundsBuilder boundsBuilder = new PinFilter.LatLngBoundsBuilder();
        // For personal, secret and closed groups only the session's member ids count; other types
        // use every known member. Either way only members with a marker widen the bounds.
        if (currentGroup.getType() == GroupConstants.GroupType.PERSONAL
                || currentGroup.getType() == GroupConstants.GroupType.SECRET
                || currentGroup.getType() == GroupConstants.GroupType.CLOSED) {
            for (Long uid : members) {
                final MapMarker marker = pinMarkersById.get(uid);
                if (marker != null) {
                    boundsBuilder.include(new GeoPoint(marker.getLatLng().latitude, marker.getLatLng().longitude));
                    found = true;
                }
            }

        } else {
            for (Long uid : membersById.keySet()) {
                final MapMarker marker = pinMarkersById.get(uid);
                if (marker != null) {
                    boundsBuilder.include(new GeoPoint(marker.getLatLng().latitude, marker.getLatLng().longitude));
                    found = true;
                }
            }
        }

        if (found) {
            // cameraAnimating stays true until the animation finishes or is cancelled.
            cameraAnimating = true;
            PinFilter bounds = boundsBuilder.build();
            // Padding is a fifth of the shorter map side, e.g. 1080 x 1920 gives 216.
            int padding = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), new MapController.AnimationListener() {
                @Override
                public void onCancel() {
                    cameraAnimating = false;
                }

                @Override
                public void onFinish() {
                    cameraAnimating = false;
                }
            });
        }

        // The frame is hidden even when no marker was found and the camera did not move.
        containerFrame3.setVisibility(View.GONE);
    }

    private void showPinSelector() {
        ThreadChecker.checkThread();
        // Nothing opens if a popup is already showing or there are no audio guide items.
        if (isMediaPopupShowing() || audioGuideItems.size() == 0) return;

        AudioGuideItemView dialog = new AudioGuideItemView(requireActivity());
        dialog.setCallback(new AudioGuideItemView.Listener() {
            @Override
            public void onPinSelected(Pin pin) {
                ThreadChecker.checkThread();
                showPinPanel(pin, false, PinPanelLayout.State.COLLAPSED, true);
            }

            @Override
            public void onDismiss() {
                ThreadChecker.checkThread();
                // The entry button comes back only if audio guide items remain.
                audioGuideLayout.setVisibility(audioGuideItems.size() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        dialog.show();
        audioGuideView = dialog;

        ArrayList<Pin> pins = new ArrayList<>();
        for (MediaItem item : audioGuideItems) pins.add(item.pin);
        ((AudioGuideItemView) audioGuideView).setPins(pins);
        audioGuideLayout.setVisibility(View.GONE);
    }

    private void showMemberSelector() {
        ThreadChecker.checkThread();
        // The selector opens only when the group is not in the joined list, no member popup is
        // showing, and a cluster item is pending.
        if (!AccountManager.getInstance().getJoinedGroupIds().contains(currentGroup.getId())
                && !isMemberPopupShowing() && hasPendingClusterItem()) {
            CheckInItemView dialog = new CheckInItemView(requireContext(), groupInfo, membersById.values());
            dialog.setListener(new CheckInItemView.Listener() {
                @Override
                public void onPinFocused(Pin pin) {
                    ThreadChecker.checkThread();
                    showPinPanel(pin, false, PinPanelLayout.State.COLLAPSED, true);
                }

                @Override
                public void onMemberCheckedIn(Pin pin, CheckInMember user) {
                    ThreadChecker.checkThread();
                    if (!pinPanel.isHidden()) {
                        pinPanel.updatePinDetails(pin, membersById.values());
                        pinPanel.updateMembers(pin, membersById.values());
                        pinPanel.updateCheckInState(pin);
                    }
                    // Any chat entry with this pin's id is removed before the new check-in message
                    // is sent.
                    removeChatById(pin.getId());
                    GroupInfo m = membersById.get(user.getId());
                    // A member missing from membersById gives an empty name, not a failure.
                    final String name = ((m != null ? m.getName() : ""));
                    // The message embeds the member name, the pin title and the pin id in
                    // brackets.
                    final String text = name + " 在「" + pin.getTitle() + "」手動簽到" + " [" + pin.getId() + "]";

                    sendCheckInMessage(currentGroup.getId(), user.getId(), text);
                }

                @Override
                public void onPinRemoved(Pin pin) {
                    ThreadChecker.checkThread();
                    removeChatById(pin.getId());
                }

                @Override
                public void onPinDetail(Pin pin) {
                    ThreadChecker.checkThread();
                    showPinDialog(pin);
                }

                @Override
                public void onDismiss() {
                    ThreadChecker.checkThread();
                    checkInLayout.setVisibility(hasPendingClusterItem() ? View.VISIBLE : View.GONE);
                }
            });
            dialog.show();
            checkInView = dialog;

            ArrayList<Pin> pins = new ArrayList<>();
            for (MediaItem item : drawingItems) {
                // Pins hidden in clusterManager are left out of the list.
                if (clusterManager.isHidden(item.pin.getId())) continue;
                pins.add(item.pin);
            }
            ((CheckInItemView) checkInView).setItems(pins);
            checkInLayout.setVisibility(View.GONE);
        }
    }

    final void startSharing() {
        chatPanel.close();
        clearSelection();
        actionMode = MODE_CREATING_PIN;
        refreshPanels();
    }

    /**
     * Unlike startSharing, this also resets the route view and drops pendingText.
     */
    final void startCreatingRoute() {
        chatPanel.close();
        clearSelection();
        createRouteView.reset();
        pendingText = null;
        actionMode = MODE_CREATING_ROUTE;
        refreshPanels();
    }

    final void startTracking() {
        TrackingGroup trackingGroup = activeTrackingGroup;
        // Only one group can track at a time. If another group is tracking, a toast naming it is
        // shown and the mode stays unchanged.
        if (trackingGroup != null && trackingGroup.getId() != currentGroup.getId()) {
            ToastHelper.showToast(requireContext(),
                    getResources().getString(R.string.alert_start_tracking_exist)
                            .replace("${GroupName}", activeTrackingGroup.getName()), 0).show();
        } else {
            chatPanel.close();
            clearSelection();
            pendingText = null;
            actionMode = MODE_TRACKING;
            refreshPanels();
        }
    }

    /**
     * A second call re-shows the existing dialog and does not create another.
     */
    private void showWaitingDialog() {
        ThreadChecker.checkThread();
        if (overlayWidget == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            overlayWidget = dialog;
        } else {
            overlayWidget.show();
        }
    }

    /**
     * Unlike showWaitingDialog, an existing dialog is left as it is and not shown again.
     */
    private void showProgressDialog() {
        ThreadChecker.checkThread();
        if (progressDialog == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            progressDialog = dialog;
        }
    }

    private void hideWaitingDialog() {
        ThreadChecker.checkThread();
        if (overlayWidget != null) {
            // The dialog is reset before it is dismissed and then dropped, so the next show builds
            // a new one.
            overlayWidget.reset();
            overlayWidget.dismiss();
            overlayWidget = null;
        }
    }

    final void hideProgress() {
        ThreadChecker.checkThread();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void clearSelection() {
        ThreadChecker.checkThread();
        clusterTracker.clearAll();
    }

    /**
     * Clears only the pinned entries; the selected ones are kept.
     */
    private void pauseMapController() {
        ThreadChecker.checkThread();
        clusterTracker.clearPinned();
    }

    private void resetSelectionState() {
        ThreadChecker.checkThread();
        clusterTracker.clearSelected();
    }
}
