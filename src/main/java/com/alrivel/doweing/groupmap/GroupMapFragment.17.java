package com.alrivel.doweing.groupmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.DataManager;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupDrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberAdapter;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.geofence.GeofenceListener;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.ChatPanelView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.challenge.GroupData;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PostRepository;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.callback.GroupCallback;
import com.alrivel.doweing.challenge.callback.PostCallback;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.notification.NotificationCenter;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.page.bulletin.view.MinimizableView;
import com.alrivel.doweing.page.pin.create.MapPinFactory;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.MultiValueMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    private GroupMedia group;

    private ImageView imageView;

    private FrameLayout chatLayout;

    private Route editingRoute;

    private Vibrator vibrator;

    private GroupMemberAdapter memberAdapter;

    private GroupDrawingToolBar drawingToolBar;

    private View activeOverlay;

    MapPinFactory mapPresenter;

    private CreateRouteView createRouteView;

    private Bundle savedState;

    SelectionTracker trackingManager;

    private BulletinAdapter bulletinAdapter;

    private MinimizableView minimizableView;

    private ChatPanelView chatPanelView;

    private GroupLocationSearchView locationSearchView;

    private TextView titleView;

    private DrawingHelper dataStore;

    private AutoScaler actionSheetHost;

    private GroupPinSlidingUpPanel pinPanel;

    GroupMediaSlidingUpPanel mediaPanel;

    private GroupClusterSlidingUpPanel clusterPanel;

    GroupBottomChatPanel chatPanel;

    private GroupData groupData;

    private GroupPostSlidingUpPanel postPanel;

    private GroupChallengeSlidingUpPanel challengePanel;

    private RelativeLayout contentLayout;

    private DataManager dataManager = DataManager.getInstance();

    private GpsManager gpsManager = GpsManager.getInstance();

    private NotificationCenter notificationCenter = NotificationCenter.getInstance();

    HashMap<Long, Pin> pinMap = new HashMap<>();

    private HashMap<Long, Chat> bulletinMap = new HashMap<>();

    private ArrayList<GroupMedia> attachments = new ArrayList<>();

    private HashMap<Long, MapMarker> activeMarkersById = new HashMap<>();

    private MultiValueMap<Long, MapPolyline> routeLayers = new MultiValueMap<>();

    // Current map mode as bit flags; 1 is the plain map
    int modeFlags = 1;

    private void updateTitle() {
        bulletinAdapter.setItems(bulletinMap.values());

        // Sorting a copy leaves the map's values untouched.
        ArrayList<Chat> list = new ArrayList<>(bulletinMap.values());
        Collections.sort(list, new Comparator<Chat>() {
            @Override
            public int compare(Chat o1, Chat o2) {
                // The arguments are swapped, so the sort is newest first.
                return Long.compare(o2.getTime(), o1.getTime());
            }
        });
        // With no chats, the title is left as it was.
        if (list.size() > 0) {
            // A limit of 2 stops the split after the first line break. For example,
            // "Hi\nthere\nall" gives "Hi" as the title.
            String[] values = list.get(0).getText().split("\n", 2);
            minimizableView.setTitle(values.length > 0 ? values[0] : "");
        }
    }

    @Override
    public void onPageResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    // Earlier GroupMember attachments are dropped first, so a new pick replaces
                    // them rather than adding to them. The i-- keeps the loop from skipping the
                    // element that shifts into the removed slot.
                    for (int i = 0; i < attachments.size(); i++) {
                        if (attachments.get(i) instanceof GroupMember) {
                            attachments.remove(i);
                            i--;
                        }
                    }

                    ArrayList<File> files = new ArrayList<>();
                    // A RESULT_OK result must carry this extra. Iterating a missing array throws.
                    for (String path : data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH")) {
                        files.add(new File(path));
                    }
                    DrawingExporter.importFiles(files.toArray(new File[]{}), new GroupCallback() {
                        @Override
                        public void onResult(ApiError error, ArrayList<GroupMedia> attachments) {
                            if (error != null) {
                                return;
                            }
                            for (GroupMedia media : attachments) {
                                // Only GroupMember items are kept from the import. Any other media
                                // type it returns is ignored.
                                if (media instanceof GroupMember) {
                                    GroupMapFragment.this.attachments.add(media);
                                }
                            }
                            sendPendingMessages();
                        }
                    });
                }
                break;
            }
            case 2: {

              if (resultCode == Activity.RESULT_OK) {
                  // Same replace-on-pick rule as case 1, applied to Certificate attachments.
                  for (int i = 0; i < attachments.size(); i++) {
                      if (attachments.get(i) instanceof Certificate) {
                          attachments.remove(i);
                          i--;
                      }
                  }
                  ArrayList<File> files = new ArrayList<>();
                  for (String path : data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH")) {
                      files.add(new File(path));
                  }
                  DrawingExporter.importFiles(files.toArray(new File[]{}), new GroupCallback() {
                      @Override
                      public void onResult(ApiError error, ArrayList<GroupMedia> attachments) {
                          if (error != null) {
                              return;
                          }
                          for (GroupMedia media : attachments) {
                              if (media instanceof Certificate) {
                                  GroupMapFragment.this.attachments.add(media);
                              }
                          }
                          sendPendingMessages();
                      }
                  });
              }
              break;
            }
            case 99: {
                if (resultCode == Activity.RESULT_OK) {
                    // -1 marks an absent extra, so only ids of 0 and above are loaded.
                    long postId = data.getLongExtra("EXTRA_POST_SAVE", -1);
                    if (postId > -1) {
                        PostRepository.loadPost(postId, new PostCallback<GroupPost>() {
                            @Override
                            public void onResult(ApiError error, GroupPost post) {
                                ThreadChecker.check();
                                if (error != null) {
                                    return;
                                } else {
                                    // Panels are collapsed before the media panel is anchored, so
                                    // only that panel stays open for the loaded route.
                                    collapseAllPanels();

                                    mediaPanel.showAnchored();
                                    showGroupRoute(post, true);
                                }
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        ThreadChecker.check();
        final ThreadChecker.Logger logger = ThreadChecker.getLogger();
        // This do/while(false) runs once and lets each handler end the chain with break.
        // super.onBackPressed is reached only when nothing above consumed the press.
        do {
            // Open panels and adapters get the press before any mode change, so back closes the
            // topmost UI first.
            if (memberAdapter.handleBackPress()) {
                break;
            }
            if (pinPanel.onBackPressed()) {
                break;
            }
            if (mediaPanel.togglePanel()) {
                break;
            }
            if (clusterPanel.stepPanelState()) {
                break;
            }
            if (postPanel.onBackPressed()) {
                break;
            }
            if (challengePanel.handleBack()) {
                break;
            }
            // An open search view takes the press without leaving the current mode.
            if (locationSearchView.isShowing()) {
                break;
            }
            // Mode bits are tested in the order 2, 4, 8, 64, so the lowest bit wins when several
            // are set. For example, modeFlags 6 (2|4) takes the first branch and drops straight to
            // 1.
            if ((modeFlags & 2) == 2) {
                modeFlags = 1;
                updateActionBar();
                break;
            }
            // Drawing mode steps back one level to mode 2 rather than to the plain map, and its
            // toolbar is dismissed.
            if ((modeFlags & 4) == 4) {
                modeFlags = 2;
                updateActionBar();
                drawingToolBar.dismiss();
                break;
            }
            // Leaving this mode brings back every pin with a location that has no marker, then
            // shows the layers of the route being edited again.
            if ((modeFlags & 8) == 8) {
                createRouteView.reset();

                for (Pin pin : pinMap.values()) {
                    if (!activeMarkersById.containsKey(pin.getId())) {
                        GeoPoint xy = pin.getLocation();
                        if (xy != null) {
                            addPinMarker(pin, xy, false);
                        }
                    }
                }
                resetState();
                if (editingRoute != null) {
                    ArrayList<MapPolyline> layers = routeLayers.get(editingRoute.getId());
                    if (layers != null) {
                        for (MapPolyline layer : layers) {
                            layer.setVisible(true);
                        }
                    }
                    editingRoute = null;
                }
                modeFlags = 1;
                updateActionBar();
                break;
            }
            // This mode is unwound the same way as mode 8, except the route view is not reset.
            if ((modeFlags & 64) == 64) {
                for (Pin pin : pinMap.values()) {
                    if (!activeMarkersById.containsKey(pin.getId())) {
                        GeoPoint xy = pin.getLocation();
                        if (xy != null) {
                            addPinMarker(pin, xy, false);
                        }
                    }
                }
                resetState();
                if (editingRoute != null) {
                    ArrayList<MapPolyline> layers = routeLayers.get(editingRoute.getId());
                    if (layers != null) {
                        for (MapPolyline layer : layers) {
                            layer.setVisible(true);
                        }
                    }
                    editingRoute = null;
                }
                modeFlags = 1;
                updateActionBar();
                break;
            }
            // On the plain map, an expanded chat panel or an open compose overlay takes the press
            // before the page does.
            if ((modeFlags & 1) == 1) {
                if (chatPanel.isExpanded()) {
                    break;
                }
                if (activeOverlay != null) {
                    clearComposeViews();
                    break;
                }
            }
            logger.log(TAG, "onBackPressed");
            super.onBackPressed();
        } while (false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionSheetHost = new AutoScaler(requireContext(), 1080, 1920, 0);
        vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        dataStore = new DrawingHelper();
        dataStore.setStrokeWidth(20f);
        dataStore.setGeofenceListener(geofenceListener);
        mapPresenter = new MapPinFactory(group);
        // Kept for use after onCreate returns.
        savedState = savedInstanceState;
        trackingManager = new SelectionTracker(markerListener);
    }
}
