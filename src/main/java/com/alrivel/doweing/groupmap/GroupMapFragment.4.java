package com.alrivel.doweing.groupmap;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Event;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.ui.bulletin.view.BulletinPanel;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.FNCropTextView;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map screen for one group. It keeps member markers, bulletin chats, members and posts in id-keyed
 * maps and routes the map's action buttons.
 */
public class GroupMapFragment extends BaseFragment {

    private ImageView bulletinImage;

    private FrameLayout autoTrackingLayout;

    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();

    private GroupLocationSearchView locationSearchView;
    private BulletinAdapter bulletinAdapter;
    private BulletinPanel minimizableView;

    private GroupMemberPopup actionController;
    GroupBottomChatPanel chatPanel;
    private GroupPostSlidingUpPanel postPanel;

    private FrameLayout chatContainer;

    private FrameLayout challengeContainer;
    private RelativeLayout bulletinContainer;
    private FrameLayout mainActionsLayout;

    private com.alrivel.doweing.fragment.group.DrawingToolBar drawingToolBar;

    /**
     * Keyed by member user id, the same key used for memberMap, so a member and its marker are
     * looked up together.
     */
    private HashMap<Long, MapMarker> memberMarkers = new HashMap<>();
    private ArrayList<Event> pinList;

    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();

    private HashMap<Long, Chat> bulletinMap = new HashMap<>();

    HashMap<Long, Member> memberMap = new HashMap<>();
    CacheManager cacheManager = CacheManager.getInstance();

    com.alrivel.doweing.fragment.group.r0.SelectionTracker trackingManager;

    GroupMediaSlidingUpPanel mediaPanel;

    Group currentGroup;
    GroupInfo groupInfo;

    private boolean clusterPanelPending;
    private boolean chatExpanded;
    private boolean isShowingDetails = false;

    HashMap<Long, GroupPost> postsById = new HashMap<>();

    private FrameLayout mainPanelLayout;
    private FrameLayout audioGuideLayout;

    private com.alrivel.doweing.fragment.group.FilterDisplayManager filterDisplayManager;

    private NotificationManager notificationManager = NotificationManager.getInstance();

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The handlers below use plain HashMaps and views with no locking, so the check runs
            // before any of them is touched.
            ThreadChecker.check();

            int id = v.getId();
            if (id == R.id.fl_position) {
                long userId = groupInfo.getUserId();
                Member m = memberMap.get(userId);
                // Quietly ignored until the current user's member entry and marker have both been
                // loaded.
                if (null == m) return;

                MapMarker mk = memberMarkers.get(userId);
                if (null == mk) return;

                // A member that is already followed toggles north-up; otherwise the map focuses on it
                if (trackingManager.isTracking(userId)) {
                    setNorthUp(!isNorthUp());
                } else {
                    focusOnMember(m, true, false);
                }
            } else if (id == R.id.fl_more) {
                chatPanel.collapse();
                mediaPanel.showAnchored();
            } else if (id == R.id.fl_search_loc) {
                locationSearchView.setVisibility(View.VISIBLE);
                updateActionBar();
            } else if (id == R.id.fl_show_all_member) {
                fitMapToMembers();
            } else if (id == R.id.fl_map_switch) {
                toggleMapType();
            } else if (id == R.id.txt_sned_loc) {
                showSmsLocationDialog();
            } else if (id == R.id.view_emergency_call) {
                showCallOwnerDialog();
            } else if (id == R.id.img_bulletin_board) {
                // With no bulletin chats the button does nothing and the panel stays minimized.
                if (bulletinMap.size() > 0) {
                    minimizableView.setMinimize(false);
                    bulletinContainer.setVisibility(View.GONE);
                    // Deferred to the view's queue so it runs after the minimize change.
                    // bulletinMap is read when the runnable runs, not at the click.
                    minimizableView.post(new Runnable() {
                        @Override
                        public void run() {
                            clusterPanelPending = false;
                            chatExpanded = false;
                            collapseAllPanels();
                            bulletinAdapter.setItems(bulletinMap.values());
                        }
                    });
                }
            } else if (id == R.id.fl_check_in) {
                showMemberListPanel();
            } else if (id == R.id.fl_audio_guide) {
                showPinListPanel();
            } else if (id == R.id.fl_chat) {
                // currentGroup must already be set here, since its status is read with no null
                // check.
                MemberStatus status = currentGroup.getMemberStatus();
                // Owners and administrators get the mode selector unless the chat is already shown
                if (chatPanel.isChatMode() ||
                        status != MemberStatus.OWNER &&
                        status != MemberStatus.ADMINISTRATOR) {
                    chatPanel.showChat();
                    chatPanel.setNewMsgIndicator(false);
                    cropTextView.setVisibility(View.GONE);
                } else {
                    chatPanel.showModeSelector();
                    updateActionBar();
                }
            } else if (id == R.id.fl_auto_tracking) {
                startTracking();
                // The button is hidden once tracking starts.
                autoTrackingLayout.setVisibility(View.GONE);
            } else if (id == R.id.fl_create) {
                // Compose views are cleared and panels collapsed before the pin grid opens, so
                // nothing from an earlier compose stays on screen.
                clearComposeViews();
                pauseOverlay();
                collapseAllPanels();
                // The cast selects the GeoPoint overload. Null means no location is preselected.
                showSelectPinGrid((GeoPoint) null);
            } else if (id == R.id.txt_pin_visible_group) {
                // Flips whatever isShowingDetails holds now, so repeated taps alternate.
                setPinsVisible(!isShowingDetails);
            }
        }
    };


    FNCropTextView cropTextView;

    private GroupMemberPopup.OnMemberSelectListener positionListener = new GroupMemberPopup.OnMemberSelectListener() {
        @Override
        public void onMemberSelected(GroupMemberPopup actionView, Member m) {
            ThreadChecker.check();

            MapMarker mk = memberMarkers.get(m.getUserId());
            // A member without a marker leaves the popup open and the map unchanged.
            if (null == mk) return;

            actionController.dismiss();
            focusOnMember(m, true, false);
        }
    };

}
