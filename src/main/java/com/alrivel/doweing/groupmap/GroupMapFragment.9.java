package com.alrivel.doweing.groupmap;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.fnmapkit.AbstractProjection;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioRecordListener;
import com.alrivel.doweing.audio.AudioRecorder;
import com.alrivel.doweing.challenge.AudioMedia;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTaskRunner;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.LocationPoint;
import com.alrivel.doweing.challenge.MediaUploader;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.TrackingGroup;
import com.alrivel.doweing.challenge.callback.MediaCallback;
import com.alrivel.doweing.fragment.group.DateFilterPanel;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.AudioGuideItemView;
import com.alrivel.doweing.fragment.group.view.CheckInItemView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.share.draft.VoiceRecordState;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// This part of the group map fragment holds the map-wide actions: recording voice attachments,
// refreshing labels, capturing bounds, saving member locations, sharing by SMS, fitting the map
// to members, opening the side panels, and showing or hiding the loading and overlay state.
public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();

    /**
     * enabled and message are fixed at construction; caption starts unset and can be filled in
     * later.
     */
    private static class PendingMessage {
        final boolean enabled;
        final GroupMedia message;
        String caption;

        PendingMessage(boolean enabled, GroupMedia msg) {
            this.enabled = enabled;
            this.message = msg;
        }
    }

    private GroupMedia voiceMedia;
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private GroupViewManager groupViewManager = GroupViewManager.getInstance();
    AudioRecorder audioRecorder = AudioRecorder.getInstance();
    private PieProgressDialog loadingDialog;
    private ArrayList<GroupMedia> attachments = new ArrayList<>();
    MapMarker mapOverlayController;
    private MarkerLayer challengeAdapter;
    private View activeOverlay;
    private GroupLocationSearchView locationSearchView;
    private TextView statusText;
    private ImageView bulletinImage;
    private ImageView imageView;
    private GroupPostSlidingUpPanel postPanel;
    private GroupChallengeSlidingUpPanel challengePanel;
    private GroupPinSlidingUpPanel pinPanel;
    private DetailDialogView chatPanelView;
    private String pendingGroupName;
    private CreateRouteView createRouteView;
    private DetailDialogView audioGuidePanel;
    GroupBottomChatPanel chatPanel;
    private DrawingToolBar drawingToolBar;
    private Pin pendingPin;
    private GroupMemberPopup actionController;
    private DateFilterPanel dateFilterPanel;
    DrawerView drawerView;
    VoiceRecordState voiceRecordState;

    FNCropTextView cropTextView;
    private FrameLayout challengeContainer;
    private FrameLayout alertLayout;
    private FrameLayout drawingPanelLayout;
    private FrameLayout autoTrackingLayout;
    private FrameLayout audioGuideLayout;
    private FrameLayout audioGuideLayout2;
    private FrameLayout chatLayout;
    private FrameLayout chatContainer;
    private FrameLayout createLayout;
    private FrameLayout mainActionsLayout;
    private FNUnreadImageView unreadImageView;

    HashMap<Long, Member> memberMap = new HashMap<>();
    HashMap<Long, Chat> chatMap = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    private HashMap<Long, MapMarker> memberMarkers = new HashMap<>();

    private ArrayList<MediaItem> memberItems = new ArrayList<>();
    private ArrayList<MediaItem> pendingMediaItems = new ArrayList<>();
    PieProgressDialog progressDialog;
    HashMap<Long, Challenge> challengeMap = new HashMap<>();

    private View emergencyCallView;

    private TrackingGroup activeTrackingSession = null;

    MapController map;
    private FNMapView mapView;
    SelectionTracker trackingManager;

    GroupInfo groupInfo;
    Group currentGroup;
    private DrawingHelper dataStore;
    private TextView titleView;
    private RelativeLayout bottomBar;

    private boolean isShowingDetails = false;

    // Receives the voice recorder's events and uploads the recorded file as an attachment
    AudioRecordListener voiceRecordListener = new AudioRecordListener() {
        @Override
        public void onProgress(int seconds) {
            // Duration and progress both follow the elapsed seconds, and both are set back to 0
            // when recording ends.
            ThreadChecker.check();
            voiceRecordState.duration = seconds;
            voiceRecordState.progress = seconds;
        }

        @Override
        public void onStart(AudioRecorder recorder) {
            ThreadChecker.check();
            voiceRecordState.recording = true;
            // Marks the take as discardable. onStop uploads only after this flag has been cleared.
            voiceRecordState.discard = true;
        }

        @Override
        public void onComplete(AudioRecorder recorder, String path) {
            ThreadChecker.check();
            // The recording is moved to a fixed voice/tempAudio.wav path. The chain
            // short-circuits: the folder must exist or be created, any old file must be deleted,
            // and then the rename runs. If any step fails, the file at the recorder's original
            // path is uploaded instead.
            File file = new File(path);
            File target = new File(MyApplication.storagePath + "voice/", "tempAudio.wav");
            if ((target.getParentFile().exists() || target.getParentFile().mkdirs())
                    && (!target.exists() || target.delete()) && file.renameTo(target)) {
                file = target;
            }
            voiceRecordState.recording = false;
            voiceRecordState.progress = 0;
            // Drops every audio attachment so only one voice clip is ever attached. The i-- after
            // each removal keeps the element that shifts into slot i from being skipped.
            for (int i = 0; i < attachments.size(); i++) {
                if (attachments.get(i) instanceof AudioMedia) {
                    attachments.remove(i);
                    i--;
                }
            }
            MediaUploader.upload(new File[]{file}, new MediaCallback() {
                @Override
                public void onResult(ApiError error, ArrayList<GroupMedia> list) {
                    // On an upload error nothing more happens. The old clip is already gone from
                    // attachments, voiceMedia keeps its earlier value, and sendPendingMessages is
                    // not called.
                    if (error != null) {
                        return;
                    }
                    // Only the first result is used, since exactly one file was passed to the
                    // upload.
                    GroupMedia media = list.get(0);
                    voiceMedia = media;
                    voiceRecordState.media = media;
                    // voiceMedia and the record state take the result whatever its type, but only
                    // an AudioMedia result joins the attachments.
                    if (voiceMedia instanceof AudioMedia) {
                        attachments.add(media);
                    }
                    sendPendingMessages();
                }
            });
        }

        @Override
        public void onCancel(AudioRecorder recorder) {
            ThreadChecker.check();
            voiceRecordState.recording = false;
            voiceRecordState.progress = 0;
        }

        @Override
        public void onStop(AudioRecorder recorder, String path) {
            ThreadChecker.check();
            File file;
            // With discard set, the take is thrown away: duration goes back to 0 and nothing is
            // uploaded. Pending messages are still sent below with whatever attachments remain.
            if (!voiceRecordState.discard) {
                file = new File(path);
                File target = new File(MyApplication.storagePath + "voice/", "tempAudio.wav");
                if ((target.getParentFile().exists() || target.getParentFile().mkdirs())
                        && (!target.exists() || target.delete()) && file.renameTo(target)) {
                    file = target;
                }
            } else {
                voiceRecordState.duration = 0;
                file = null;
            }
            voiceRecordState.recording = false;
            voiceRecordState.progress = 0;
            // Same single-clip rule as onComplete: any earlier voice attachment is removed before
            // the new upload.
            for (int i = 0; i < attachments.size(); i++) {
                if (attachments.get(i) instanceof AudioMedia) {
                    attachments.remove(i);
                    i--;
                }
            }
            if (file != null) {
                MediaUploader.upload(new File[]{file}, new MediaCallback() {
                    @Override
                    public void onResult(ApiError error, ArrayList<GroupMedia> list) {
                        if (error != null) {
                            return;
                        }
                        GroupMedia media = list.get(0);
                        voiceMedia = media;
                        voiceRecordState.media = media;
                        if (media instanceof AudioMedia) {
                            attachments.add(media);
                        }
                        sendPendingMessages();
                    }
                });
            } else {
                sendPendingMessages();
            }
        }
    };

    private void refreshPointLabel() {
        ThreadChecker.check();
        // The label offers the opposite action: "hide" while details are shown and "show"
        // otherwise.
        titleView.setText(getContext().getString(isShowingDetails ? R.string.btn_hide_point : R.string.btn_show_point));
    }

    private AppDataStore.StatusListener statusListener = new AppDataStore.StatusListener() {
        @Override
        public void onStatus(AppDataStore.DownloadType type, AppDataStore.DownloadStatus status) {
            Logger.debug(TAG, "onStatus(), type = " + type + ", status = " + status);
            // Only START and IDLE are passed on, and only while the pin panel is showing and the
            // type is not AUDIO_GUIDE. The cast relies on audioGuidePanel having been set by
            // showPinListPanel, which always stores an AudioGuideItemView.
            if (isPinPanelShowing() && type != AppDataStore.DownloadType.AUDIO_GUIDE
                    && status == AppDataStore.DownloadStatus.START) {
                ((AudioGuideItemView) audioGuidePanel).onDownloadStart();
            }
            else if (isPinPanelShowing() && type != AppDataStore.DownloadType.AUDIO_GUIDE
                    && status == AppDataStore.DownloadStatus.IDLE) {
                ((AudioGuideItemView) audioGuidePanel).onDownloadIdle();
            }
        }
    };

    private void clearComposeViews() {
        // Fields are nulled even when their container is missing, so a later call never tries the
        // removal again.
        if (activeOverlay != null) {
            if (bottomBar != null) {
                bottomBar.removeView(activeOverlay); // remove popup overlay

            }
            activeOverlay = null;
        }
        if (mapOverlayController != null) {
            if (challengeAdapter != null) {
                challengeAdapter.removeMarker(mapOverlayController); // remove marker
            }
            mapOverlayController = null;
        }
        resetState();
    }

    private void captureMapBounds() {
        ThreadChecker.check();
        if (map == null) {
            return;
        }
        AbstractProjection projection = this.map.getProjection();
        // Screen corners come from drawerView's size, not the map view's. With no map, nothing is
        // captured.
        final GeoPoint bTL = projection.fromScreenLocation(new Point(0, 0));
        final GeoPoint bTR = projection.fromScreenLocation(new Point(this.drawerView.getWidth(), 0));
        final GeoPoint bBL = projection.fromScreenLocation(new Point(0, this.drawerView.getHeight()));
        // Corners are computed in TL, TR, BL order but handed over as TL, BL, TR. The projection
        // is read on this thread and only the drawing work moves to the new thread.
        Thread tmpThread = new Thread(new DrawingCreateRunnable(this, bTL, bBL, bTR));
         tmpThread.start();
    }

    private void saveMembersLastLocation() {
        new BackgroundTaskRunner(new BackgroundTask() {
            @Override
            public void run() {
                ThreadChecker.Timer timer = ThreadChecker.startTimer();
                // Iterates a copy of memberMarkers because this runs off the calling thread.
                // Changes to the original map during the loop then cannot break the iteration.
                Map<Long, MapMarker> mapMarkersCopy = new HashMap<>(memberMarkers);
                for (Map.Entry<Long, MapMarker> entry : mapMarkersCopy.entrySet()) {
                    long uid = entry.getKey();
                    GeoPoint position = entry.getValue().getPosition();
                    // Markers whose uid has no member entry are skipped.
                    Member member = memberMap.get(uid);
                    if (member != null) {
                        member.setLastLocation(LocationPoint.fromGeoPoint(position));
                    }
                }
                timer.log(TAG, "saveMembersLastLocation");
            }
        }).start();
    }

    private void showSmsLocationDialog() {
        new FNAlertDialog(requireContext())
                .setTitleText(getString(R.string.alert_channel_send_sms_location_title))
                .setContentText(getString(R.string.alert_channel_send_sms_location_message))
                .setCancelText(getString(R.string.confirm_cancel))
                .setConfirmText(getString(R.string.confirm_yes))
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog fnAlertDialog) {
                        // The link carries the current map center. For example, 25.03 and 121.56
                        // give "...?q=25.03,121.56".
                        GeoPoint pos = getCurrentCenter();
                        if (pos != null) {
                            String msg = getString(R.string.alert_channel_sms_location_content) +
                                    "\nhttp://maps.google.com/?q={lat},{lng}"
                                            .replace("{lat}", String.valueOf(pos.latitude))
                                            .replace("{lng}", String.valueOf(pos.longitude));
                            // The dialog is dismissed only when a center exists; otherwise it
                            // stays open behind the error message.
                            fnAlertDialog.dismiss();
                            // An "sms:" URI with no number leaves the recipient to the user, and
                            // "sms_body" pre-fills the text.
                            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
                            i.putExtra("sms_body", msg);
                            startActivity(i);
                        } else {
                            DialogHelper.showMessageDialog(requireContext(),
                                    getString(R.string.msg_group_info_update_failed),
                                    getString(R.string.msg_group_info_update_failed));
                        }
                    }
                }).show();
    }

    private void sendPendingMessages() {
        ThreadChecker.check();
        showLoading();
        ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectionReceiver.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean isConnected) {
                if (isConnected) {
                    // Every current attachment is wrapped as an enabled PendingMessage with no
                    // caption.
                    ArrayList<PendingMessage> photos = new ArrayList<>();
                    for (GroupMedia msg : attachments) {
                        photos.add(new PendingMessage(true, msg));
                    }

                    // The last argument is 100 per attachment; for example, 3 attachments give
                    // 300. With no attachments the list is empty and the value is 0.
                    uploadPinImages(photos,0,0, photos.size()*100);
                }
                else {
                    hideLoading();

                    DialogHelper.showMessageDialog(requireContext(),
                            getString(R.string.msg_send_photo_failed),
                            getString(R.string.msg_no_network));
                }
            }
        });
    }

    private boolean isFittingMap = false;

    private void fitMapToMembers() {
        ThreadChecker.check();
        pauseOverlay();
        PinFilter.LatLngBoundsBuilder builder = new PinFilter.LatLngBoundsBuilder();
        boolean hasAny = false;
        // Members without a marker are left out of the bounds. If none have one, the camera does
        // not move.
        for (Long uid : memberMap.keySet()) {
            MapMarker controller = memberMarkers.get(uid);
            if (controller != null) {
                builder.include(new GeoPoint(controller.getPosition().latitude, controller.getPosition().longitude));
                hasAny = true;
            }
        }
        if (hasAny) {
            // Stays true only while the camera animates, and is cleared on both finish and cancel.
            isFittingMap = true;
            PinFilter bounds = builder.build();
            // Padding is a fifth of the shorter view side; for example, 1080x1920 gives 216 px.
            int padding = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), new MapController.MapAnimationCallback() {
                @Override
                public void onCancel() {
                    isFittingMap = false;
                }
                @Override
                public void onFinish() {
                    isFittingMap = false;
                }
            });
        }
        // The drawing panel is hidden whether or not the camera moved.
        drawingPanelLayout.setVisibility(View.GONE);
    }


    private void showPinListPanel() {
        ThreadChecker.check();
        // Opens at most one pin list, and only when there are pending items.
        if (isPinPanelShowing() || pendingMediaItems.size() == 0) {
            return;
        }
        AudioGuideItemView panel = new AudioGuideItemView(requireActivity());
        panel.setListener(new AudioGuideItemView.ItemListener() {
            @Override
            public void onItemClick(Pin pin) {
                ThreadChecker.check();
                focusPin(pin, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
            }

            @Override
            public void onDismiss() {
                ThreadChecker.check();
                // The entry button comes back on dismiss only if items still remain.
                audioGuideLayout.setVisibility(pendingMediaItems.size() > 0
                        ? View.VISIBLE : View.GONE);
            }
        });
        panel.show();

        audioGuidePanel = panel;
        ArrayList<Pin> dataSet = new ArrayList<>();
        for (MediaItem item : pendingMediaItems) {
            dataSet.add(item.pin);
        }
        ((AudioGuideItemView) audioGuidePanel).setPins(dataSet);

        // The entry button is hidden while the panel is open.
        audioGuideLayout.setVisibility(View.GONE);
    }

    private void showMemberListPanel() {
        ThreadChecker.check();
        // Groups in the account's hidden list never open the member list.
        if (AccountManager.getInstance().getHiddenGroupIds().contains(currentGroup.getId())) {
            return;
        }
        if (isChatPanelShowing() || !hasInactiveMember()) {
            return;
        }
        CheckInItemView panel = new CheckInItemView(requireContext(),
                groupInfo, memberMap.values());
        panel.setListener(new CheckInItemView.CheckInListener() {
            @Override
            public void onItemClick(Pin pin) {
                ThreadChecker.check();
                focusPin(pin, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
            }

            @Override
            public void onMemberClick(Pin pin, CommentItem item) {
                ThreadChecker.check();
                // The pin panel is refreshed and shown only when it is not already expanded.
                if (!pinPanel.isExpanded()) {
                    pinPanel.updateCheckIns(pin, memberMap.values());
                    pinPanel.updateMembers(pin, memberMap.values());
                    pinPanel.showPin(pin);
                }
                removeSpeedCamById(pin.getId());

                Member member = memberMap.get(item.getUserId());
                // An unknown user id gives an empty name rather than a null in the message.
                String name = member != null ? member.getName() : "";
                // The message names the member and the pin, and ends with the pin id in brackets.
                String msg = name + " 在「" + pin.getName() + "」手動簽到 [" + pin.getId() + "]";
                startBackgroundTask(currentGroup.getId(), item.getUserId(), msg);
            }

            @Override
            public void onRemove(Pin pin) {
                ThreadChecker.check();
                removeSpeedCamById(pin.getId());
            }

            @Override
            public void onShowDetail(Pin pin) {
                ThreadChecker.check();
                showPinDialog(pin);
            }

            @Override
            public void onDismiss() {
                ThreadChecker.check();
                // The alert button returns on dismiss only while some member is still inactive.
                alertLayout.setVisibility(hasInactiveMember()
                        ? View.VISIBLE : View.GONE);
            }
        });
        panel.show();

        chatPanelView = panel;
        ArrayList<Pin> dataSet = new ArrayList<>();
        for (MediaItem item : memberItems) {
            // Pins hidden by the view manager are left out of the list.
            if (!groupViewManager.isHidden(item.pin.getId())) {
                dataSet.add(item.pin);
            }
        }
        ((CheckInItemView) chatPanelView).setPins(dataSet);
        alertLayout.setVisibility(View.GONE);
    }

    /**
     * Mode values are single bits (1 default, 2 pin, 8 route, 64 tracking). Each start method
     * assigns rather than ORs, so entering a mode drops the one before it.
     */
    int modeFlags = 1;

    final void startPinMode() {
        chatPanel.collapse();
        pauseOverlay();
        modeFlags = 2;
        updateActionBar();
    }

    final void startRouteMode() {
        chatPanel.collapse();
        pauseOverlay();
        // A route starts from an empty view and no pending name.
        createRouteView.clear();
        pendingGroupName = null;
        modeFlags = 8;
        updateActionBar();
    }

    final void startTracking() {
        // Tracking is refused only when a session for a different group is active. The same group
        // may start again.
        if (activeTrackingSession != null &&
                activeTrackingSession.getId() != currentGroup.getId()) {
            // The active session's group name replaces the ${GroupName} placeholder in the toast.
            String tmp = getResources().getString(R.string.alert_start_tracking_exist)
                    .replace("${GroupName}", activeTrackingSession.getName());
            ToastHelper.makeText(requireContext(),
                    tmp, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        chatPanel.collapse();
        pauseOverlay();
        pendingGroupName = null;
        modeFlags = 64;
        updateActionBar();
    }

    private void showLoading() {
        ThreadChecker.check();
        // An existing loading dialog is reused and shown again.
        if (loadingDialog == null) {
            PieProgressDialog pd = new PieProgressDialog(requireContext());
            pd.show();
            loadingDialog = pd;
        }
        else {
            loadingDialog.show();
        }
    }

    private void ensureProgressDialog() {
        ThreadChecker.check();
        // Creates and shows a dialog only once. A dialog that already exists is left as it is, not
        // shown again.
        if (progressDialog == null) {
            PieProgressDialog pd = new PieProgressDialog(requireContext());
            pd.show();
            progressDialog = pd;
        }
    }

    private void hideLoading() {
        ThreadChecker.check();
        if (loadingDialog != null) {
            PieProgressDialog pd = loadingDialog;
            // The dialog is reset before dismissal and the field is cleared, so the next
            // showLoading builds a fresh one.
            pd.reset();
            pd.dismiss();

            loadingDialog = null;
        }
    }

    final void hideProgressDialog() {
        ThreadChecker.check();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void pauseOverlay() {
        ThreadChecker.check();
        trackingManager.clearAll();
    }

    private void clearPinnedOverlay() {
        ThreadChecker.check();
            trackingManager.clearPinned();
    }

    private void stopOverlay() {
        ThreadChecker.check();
        trackingManager.clearSelected();
    }
    
}
