/*
 * Drives a sliding-up panel that shows one group pin over a small map. It has a collapsed card, an
 * expandable grid list of group members, media, check-in status and comments, and a filtered
 * check-in roster. Callers set the user member, group and PinListener, forward lifecycle calls to
 * the embedded map, then call showPin. showPin stores currentPin and members and redraws each part
 * through updatePinDetails, updateMembers and updateCheckInState. User actions arrive in shared
 * click, sort and adapter listeners and go back out through PinListener, while a main-looper
 * Handler ticks check-in countdowns. Panel state changes toggle the map buttons and a top header
 * popup, stop audio when the panel hides, and decide what scroll state gets saved.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Path;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MarkerOptions;
import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioRecordListener;
import com.alrivel.doweing.audio.CacheManager;
import com.alrivel.doweing.challenge.AudioCache;
import com.alrivel.doweing.challenge.AudioGuidePin;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.CheckInComment;
import com.alrivel.doweing.challenge.CheckInPin;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Constants;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.SectorPin;
import com.alrivel.doweing.challenge.callback.CheckInCallback;
import com.alrivel.doweing.challenge.callback.PinCallback;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.fragment.group.item.CommentEntry;
import com.alrivel.doweing.fragment.group.item.PinAdapter;
import com.alrivel.doweing.fragment.group.item.PinItem;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.fragment.group.view.checkin.CheckInAdapter;
import com.alrivel.doweing.fragment.group.view.checkin.CheckInItem;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.pin.audio.AudioGuideOptionsFragment;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.FormatUtils;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.FNExpandableTextView;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupPinSlidingUpPanel extends SlidingUpPanelLayout
{
    static final String TAG = GroupPinSlidingUpPanel.class.getSimpleName();

    private FNMapView mapView;
    private FrameLayout hideButton;
    private FrameLayout moreButton;
    private MapController map;
    private LinearLayout dragLayout;
    private View collapseView;
    private FNCropRelativeLayout collapseLayout;
    private PopupWindow popupWindow;

    private FrameLayout checkInLayout;
    private FNCropRelativeLayout checkInListLayout;
    private TextView checkInCountText;
    private TextView noCheckInCountText;
    private TextView checkInTab;
    private TextView noCheckInTab;
    private TextView allTab;
    private Spinner sortSpinner;
    private RecyclerView scrollRecycler;
    private RecyclerView checkInRecycler;
    private PinAdapter pinAdapter;
    private CheckInAdapter checkInAdapter;
    private ProgressBar checkInProgress;
    private FrameLayout speedCamLayout;
    private TextView emojiText;
    private FrameLayout emojiLayout;
    private FNCropImageView pinCover;
    private TextView timeText;
    private TextView titleText;
    private TextView summaryText;
    private TextView specialInfoText;
    private TextView specialInfo2Text;
    private TextView speedLimitText;
    private TextView addressText;
    private TextView ownerNameText;
    private TextView distanceText;
    private FNCropImageView memberAvatar;
    private TextView voiceDurationText;
    private FNExpandableTextView descriptionView;
    private ImageView favoriteImage;
    private ImageView moreImage;
    private ImageView more2Image;
    private ImageView voicePlayImage;
    private ImageView directionImage;
    private ImageView audioPlayImage;
    private RelativeLayout addressLayout;
    private RelativeLayout checkInMembersLayout;
    private TextView checkInText;

    /**
     * Non-check-in comments paired with their authors. updateMembers clears and refills it on each
     * rebuild, and the adapter's refresh callback hands it to RealmProvider.refreshItems together
     * with currentPin.
     */
    private ArrayList<CommentEntry> memberItems = new ArrayList<>();
    /**
     * Backing list of pinAdapter. Index 0 holds the header item added at the end of the
     * constructor, and updateMembers takes that item back before clearing, so the list must never
     * be empty when updateMembers runs. The grid's span lookup also reads item types from this
     * list by position.
     */
    private ArrayList<PinItem> pinItems = new ArrayList<>();
    /**
     * One roster row per member, rebuilt by updateMembers. Its status is 0 when the member has no
     * check-in comment, 1 when the comment type equals CheckInComment.TYPE_NAMES[0], and 2 for any
     * other check-in type.
     */
    private ArrayList<CheckInItem> allMemberRows = new ArrayList<>();
    /**
     * The rows CheckInAdapter actually shows. updateCheckInList refills it from allMemberRows by
     * filter, caps it at six, sorts it and may append one special row.
     */
    private ArrayList<CheckInItem> visibleMemberRows = new ArrayList<>();

    /**
     * Package-private so ReverseGeocodeTask can compare its pin with it and drop results for a pin
     * that is no longer shown.
     */
    Pin currentPin;
    private Collection<Member> members;

    private Member userMember;
    private Group2 group;
    private PinListener listener;
    private AutoScaler popupHelper;
    /**
     * Running sum of vertical scroll deltas from scrollListener, restored from saved state.
     * onBackPressed treats anything above 10 as "scrolled away from the top".
     */
    private int scrollOffset = 0;
    /**
     * Set by actions that leave the panel (media, navigation, edit, list refresh, roster "add")
     * and cleared on any settled panel state. onSaveInstanceState stores the list position only
     * while it is true.
     */
    private boolean stateDirty = false;
    /**
     * Gate that lets only one countdown chain start. updateCountdown clears it when it posts the
     * first tick, and it is set again when a chain finishes, when the pin changes, when the panel
     * hides, or when a branch removes pending ticks.
     */
    private boolean canCountdown = true;
    /**
     * True between startCheckingIn and stopCheckingIn. While it is set, updateCheckInState shows a
     * spinner and disables the button, so a second tap cannot start another request.
     */
    private boolean checkingIn = false;
    /**
     * Read once from the layout's readOnly attribute (app namespace). A read-only panel, as in a
     * preview, needs no user member and shows no check-in, report, navigation or "more" controls
     * and no comments.
     */
    private boolean readOnly;

    /**
     * Whether the title has scrolled out of view, so the top popup bar should show.
     * onAttachedToWindow reads it to put the popup back after re-attachment.
     */
    private boolean headerVisible = false;
    /**
     * Roster filter: 0 shows every member, 1 shows status 1 or 2 (checked in), 2 shows status 0.
     * It starts at 1 to match the check_in_sort1 spinner array bound at construction.
     */
    private int filterMode = 1;
    /**
     * Roster order: 0 is newest check-in first, 1 is oldest first, 2 is name ascending, 3 is name
     * descending. Any other value falls back to newest first.
     */
    private int sortMode = 0;

    /**
     * Playback route for the audio-guide button, set only by updatePinDetails for audio-guide
     * pins. -1 means no button; 0 and 1 play the pin's first AudioCache through CacheManager; 2
     * streams audioUrl through audioPlayer.
     */
    private int audioType = -1;
    private String audioUrl;
    private AppDataStore audioPlayer = AppDataStore.getInstance();

    /**
     * One listener shared by the header, roster tabs and popup bar, dispatching on view id. Every
     * branch returns, so at most one action runs per click.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ThreadChecker.assertMainThread();
            int id = view.getId();

            if (id == R.id.img_favorite)
            {
                if (listener != null)
                {
                    // The favorite icon is shown only for speed-cam pins, where it acts as a quick
                    // report. The true flag marks it as such, unlike the adapter's onReport, which
                    // passes false.
                    listener.onPinReport(GroupPinSlidingUpPanel.this, currentPin, getContext().getString(R.string.alert_quick_error_report_title), true);
                }
                return;
            }

            if (id == R.id.img_voice_play)
            {
                AudioCache audio = (AudioCache)view.getTag(R.id.audio);
                CacheManager cacheManager = CacheManager.getInstance();

                // Toggles playback: any paused or playing clip is stopped and the icon and
                // duration are reset here, otherwise the clip tagged on the view by
                // updatePinDetails starts and voiceListener updates the icon and time as it plays.
                if (cacheManager.isPaused() || cacheManager.isPlaying())
                {
                    cacheManager.stop();
                    voicePlayImage.setImageResource(R.drawable.btn_com_play_voice_black);
                    voiceDurationText.setText(TimeUtils.formatMinSec(0L));
                }
                else
                {
                    voicePlayImage.setImageResource(R.drawable.btn_com_paulse_black);
                    cacheManager.play(audio.getRemoteUrl(), voiceListener);
                }
                return;
            }

            if (id == R.id.rl_pin_address || id == R.id.img_direction2)
            {
                // Navigation needs the device's last fix as the start point. Without one the user
                // gets a toast and no dialog.
                Location selfLocation = GpsManager.getInstance().getLastKnownLocation();
                GeoPoint pinLocation = currentPin.getLocation();

                if (selfLocation == null)
                {
                    ToastHelper.makeText(getContext(), "\u7121\u6cd5\u53d6\u5f97\u7576\u524d\u4f4d\u7f6e", Toast.LENGTH_SHORT).show();
                    return;
                }

                GeoPoint selfLocationFn = new GeoPoint(selfLocation.getLatitude(), selfLocation.getLongitude());
                // showNavigationDialog returns false when no supported navigation app is
                // installed, which falls through to the second toast.
                if (showNavigationDialog(selfLocationFn, pinLocation))
                {
                    return;
                }

                ToastHelper.makeText(getContext(), "\u6b64\u88dd\u7f6e\u672a\u5075\u6e2c\u5230\u5177\u6709\u5c0e\u822a\u529f\u80fd\u7684\u5730\u5716", Toast.LENGTH_SHORT).show();
                return;
            }

            if (id == R.id.img_more || id == R.id.iv_more)
            {
                showMorePopup();
                return;
            }

            if (id == R.id.iv_hide)
            {
                // Scrolling back to item 0 before collapsing keeps the collapsed card aligned with
                // the header row.
                scrollRecycler.smoothScrollToPosition(0);
                setPanelState(PanelState.COLLAPSED);
                return;
            }

            if (id == R.id.fl_check_in)
            {
                checkIn(currentPin);
                return;
            }

            if (id == R.id.rl_check_in_members)
            {
                if (listener != null)
                {
                    listener.onCheckInMembersClick(currentPin);
                }
                return;
            }
            if (id == R.id.tv_check_in)
            {
                // setFilterMode reports whether the filter or sort actually changed. Tapping the
                // tab that is already active therefore skips a roster rebuild.
                if (setFilterMode(1, sortMode))
                {
                    refreshCheckInList();
                }
                return;
            }
            if (id == R.id.tv_no_check_in)
            {
                if (setFilterMode(2, sortMode))
                {
                    refreshCheckInList();
                }
                return;
            }
            if (id == R.id.tv_all)
            {
                if (setFilterMode(0, sortMode))
                {
                    refreshCheckInList();
                }
                return;
            }

            if (id == R.id.img_audio_play)
            {
                if (audioType < 0)
                {
                    return;
                }

                // Routes 0 and 1 share CacheManager: a running clip is stopped and execution falls
                // through to set the play icon, otherwise the tagged clip starts and the stop icon
                // is set. A null tag, which happens when the pin has no audio, leaves everything
                // unchanged.
                if (audioType == 0 || audioType == 1)
                {
                    AudioCache audio = (AudioCache)view.getTag(R.id.audio);
                    CacheManager cacheManager = CacheManager.getInstance();

                    if (cacheManager.isPaused() || cacheManager.isPlaying())
                    {
                        cacheManager.stop();
                    }
                    else
                    {
                        if (audio == null)
                        {
                            return;
                        }
                        cacheManager.play(audio.getRemoteUrl(), audioListener);
                        audioPlayImage.setImageResource(R.drawable.btn_square_media_stop_normal);
                        return;
                    }
                }
                else if (audioType == 2)
                {
                    // Route 2 uses the AppDataStore stream. Stopping falls through to the play
                    // icon below, and starting sets the stop icon, which playbackListener later
                    // flips back on completion.
                    if (audioPlayer.isPlaying())
                    {
                        audioPlayer.stop();
                    }
                    else
                    {
                        if (audioUrl == null)
                        {
                            return;
                        }

                        audioPlayer.play(AppDataStore.DownloadType.NORMAL, audioUrl);
                        audioPlayImage.setImageResource(R.drawable.btn_square_media_stop_normal);
                        return;
                    }
                }
                else
                {
                    // Any other audioType leaves the icon unchanged.
                    return;
                }
                audioPlayImage.setImageResource(R.drawable.btn_square_media_play_normal);
                return;
            }
        }
    };

    /**
     * Writes raw "lat, lon" first so the row is never empty, then starts a background reverse
     * lookup. The lookup is skipped when the view's tag already equals currentPin; the tag is set
     * only after an address for that pin has been shown, so one pin is looked up once while it
     * stays current.
     */
    private void setCoordinateText(TextView locationText, Pin pin, GeoPoint location)
    {
        ThreadChecker.assertMainThread();
        Object pinObject = locationText.getTag();
        if (pinObject == null || !pinObject.equals(currentPin))
        {
            String latLonText = String.format("%s, %s", location.latitude, location.longitude);
            locationText.setText(latLonText);
            new Thread(new ReverseGeocodeTask(this, location, pin, locationText)).start();
        }
    }

    // Looks up the address of a point off the main thread and shows it if the pin is still current.
    private static class ReverseGeocodeTask implements Runnable
    {
        private GroupPinSlidingUpPanel panel;
        private Pin pin;
        private GeoPoint location;
        private TextView addressText;

        ReverseGeocodeTask(GroupPinSlidingUpPanel panel, GeoPoint location, Pin pin, TextView addressText)
        {
            this.panel = panel;
            this.location = location;
            this.pin = pin;
            this.addressText = addressText;
        }

        @Override
        public void run()
        {
            String found = null;
            try
            {
                // Asks the platform Geocoder for a single match and keeps its first address line.
                // An IOException or an empty result leaves found null, and nothing is posted, so
                // the coordinates stay on screen.
                List<Address> results = new Geocoder(panel.getContext()).getFromLocation(location.latitude, location.longitude, 1);
                if (results != null && !results.isEmpty())
                {
                    found = results.get(0).getAddressLine(0);
                }
            }
            catch (IOException e)
            {
                found = null;
            }

            final String address = found;
            if (address != null)
            {
                // Geocoder blocks, so the lookup runs on its own thread. The result is posted back
                // to the view's thread, where the identity check discards it if another pin has
                // been shown meanwhile.
                panel.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ThreadChecker.assertMainThread();
                        if (pin == panel.currentPin)
                        {
                            // Tagging the view with the pin is what lets setCoordinateText skip
                            // the next lookup for this pin.
                            addressText.setTag(pin);
                            addressText.setText(address);
                        }
                    }
                });
            }
        }
    }

    /**
     * The map is created asynchronously, so map stays null until onMapReady. updateMapMarker
     * returns early while it is null, which is why the ready callback redraws the marker for
     * whatever pin is current by then.
     */
    public void onMapCreate(Bundle bundle)
    {
        mapView.onCreate(bundle);
        mapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(MapController googleMap)
            {
                map = googleMap;
                MapSettings settings = googleMap.getUiSettings();
                settings.setZoomControlsEnabled(false);
                settings.setCompassEnabled(false);
                settings.setMyLocationButtonEnabled(false);

                updateMapMarker(currentPin);
            }
        });
    }

    public void onMapResume()
    {
        mapView.onResume();
    }

    public void onMapPause()
    {
        mapView.onPause();
    }

    public void onMapDestroy()
    {
        mapView.onDestroy();
    }

    /**
     * Thin lifecycle forwarders. The host must call onCreate, onResume, onPause and onDestroy so
     * the embedded FNMapView gets the matching calls.
     */
    public void onCreate(Bundle bundle)
    {
        onMapCreate(bundle);
    }

    public void onResume()
    {
        onMapResume();
    }

    public void onPause()
    {
        onMapPause();
    }

    public void onDestroy()
    {
        onMapDestroy();
    }

    /**
     * Centres the camera on the pin at zoom 16 and replaces every marker with one icon rendered
     * from a view built off-screen. map.clear runs first, so only the current pin is ever marked;
     * a null pin, unready map or missing location draws nothing.
     */
    private void updateMapMarker(Pin currentPin)
    {
        if (currentPin == null || map == null)
        {
            return;
        }

        GeoPoint location = currentPin.getLocation();
        if (location == null)
        {
            return;
        }

        CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder();
        builder.target(location);
        builder.zoom(16.0f);

        CameraPosition cameraPosition = builder.build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        FrameLayout rootLayout = new FrameLayout(getContext());
        TextView emojiText;
        PinType type = currentPin.getType();

        // Check-in pins get a fixed image in a 141-pixel oval, and speed cams get the speed-limit
        // number over a sign drawable, with "??" when the pin is not a SectorPin. Every other type
        // shows the pin's emoji in an oval.
        switch (type)
        {
            case CHECK_IN:
                rootLayout.setLayoutParams(new ViewGroup.LayoutParams(141, 141));
                rootLayout.setBackgroundResource(R.drawable.oval_normal);

                ImageView imageView = new ImageView(getContext());
                imageView.setLayoutParams(new FrameLayout.LayoutParams(130, 130, Gravity.CENTER_HORIZONTAL));
                imageView.setImageResource(R.drawable.icon_img_auto_checkin_1);
                rootLayout.addView(imageView);
                break;

            case SPEED_CAM:
                String speedLimit = "??";
                if (currentPin instanceof SectorPin)
                {
                    SectorPin sectorPin = (SectorPin) currentPin;
                    speedLimit = String.valueOf(sectorPin.getSpeedLimit());
                }

                rootLayout.setLayoutParams(new ViewGroup.LayoutParams(141, 141));
                rootLayout.setBackgroundResource(R.drawable.oval_normal);

                emojiText = new TextView(getContext());
                emojiText.setLayoutParams(new FrameLayout.LayoutParams(130, 130, Gravity.CENTER_HORIZONTAL));
                emojiText.setBackgroundResource(R.drawable.icon_speed_limit_s);
                emojiText.setGravity(Gravity.CENTER);
                emojiText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34.56f);
                emojiText.setText(speedLimit);
                rootLayout.addView(emojiText);
                break;

            default:
                emojiText = new TextView(getContext());
                emojiText.setLayoutParams(new ViewGroup.LayoutParams(130, 130));
                emojiText.setGravity(Gravity.CENTER);
                emojiText.setText(currentPin.getEmoji());
                emojiText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dw_title2));
                emojiText.setBackgroundResource(R.drawable.oval_normal);
                rootLayout.addView(emojiText);
                break;
        }

        // Scaling is applied before the view is turned into a bitmap, so the marker gets the
        // scaled sizes rather than the raw pixel numbers above.
        popupHelper.scale(rootLayout);
        map.clear();

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptor.fromView(rootLayout));
        // Anchor (0.5, 1.0) puts the icon's bottom centre on the location, so the icon sits above
        // the point.
        markerOptions.anchor(0.5f, 1.0f);
        markerOptions.position(location);

        map.addMarker(markerOptions);
    }

    public GroupPinSlidingUpPanel(Context context)
    {
        this(context, null);
    }

    public GroupPinSlidingUpPanel(Context context, AttributeSet attr)
    {
        this(context, attr, 0);
    }

    public GroupPinSlidingUpPanel(Context context, AttributeSet attr, int defStyle)
    {
        super(context, attr, defStyle);
        // The flag is read from the layout attributes only here. A panel built in code with no
        // attributes is never read-only.
        readOnly = attr != null && attr.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "readOnly", false);
        // The pixel sizes in this class pass through popupHelper.scale, which is built with 1080
        // and 1920.
        popupHelper = new AutoScaler(context, 1080, 1920, 0);

        // Add MapView.
        View mapLayout = createMapOverlay(context);
        popupHelper.scale(mapLayout);
        addView(mapLayout);

        // Add LinearLayout for scrollable header.
        dragLayout = new LinearLayout(context);

        // Add the scrollable RecyclerView.
        scrollRecycler = new RecyclerView(context);
        scrollRecycler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        scrollRecycler.setBackgroundResource(R.color.dw_gray7);
        dragLayout.addView(scrollRecycler);

        addView(dragLayout);

        // Register the views.
        setDragView(dragLayout);
        setScrollableView(scrollRecycler);

        // Inflate the headers.
        final View headerView = LayoutInflater.from(context).inflate(R.layout.adapter_group_pin_sliding_up_item1, null, false);
        final View checkInView = LayoutInflater.from(context).inflate(R.layout.fragment_check_in_list, null, false);

        // Measure the headers before trusting their sizes.
        headerView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        checkInView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        collapseView = headerView.findViewById(R.id.collapse_view);
        setPanelHeight(collapseView.getMeasuredHeight());

        // Skip the rest in the layout editor.
        if (isInEditMode())
        {
            return;
        }

        // Bind the header views.
        bindPinViews(headerView);
        bindCheckInViews(checkInView);

        // Handle list events.
        pinAdapter = new PinAdapter(pinItems, popupHelper, new PinAdapter.ItemListener()
        {
            @Override
            public View getPinHeader(ViewGroup parent)
            {
                return headerView;
            }

            @Override
            public void onRefresh()
            {
                stateDirty = true;
                RealmProvider.refreshItems(currentPin, memberItems, false);
            }

            @Override
            public void onCheckIn(Pin pin)
            {
                GroupPinSlidingUpPanel.this.checkIn(pin);
            }

            @Override
            public void onCommentClick(CommentItem item)
            {
                showMoreDialog(item);
            }

            @Override
            public void onMediaClick(GroupMedia target)
            {
                stateDirty = true;
                dismissPopup(false);

                if (listener != null)
                {
                    // Collects every media item in list order, so the viewer receives the full
                    // gallery along with the tapped item.
                    ArrayList<GroupMedia> media = new ArrayList<>();
                    for (PinItem item : pinItems)
                    {
                        if (item.type == PinItem.ItemType.TYPE_MEDIA)
                        {
                            media.add(item.data);
                        }
                    }

                    GroupMedia[] array = media.toArray(new GroupMedia[0]);
                    listener.onMediaMore(GroupPinSlidingUpPanel.this, currentPin, array, target);
                }
            }

            @Override
            public boolean onReport(String message)
            {
                if (listener != null)
                {
                    return listener.onPinReport(GroupPinSlidingUpPanel.this, currentPin, message, false);
                }
                return false;
            }

            @Override
            public View getCheckInHeader(ViewGroup parent)
            {
                return checkInView;
            }
        });

        // A 3-column grid where media items take one span and every other item takes all three.
        // Three media thumbnails therefore share a row, while headers, comments and status rows
        // fill a row each.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3)
        {
        };
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                return pinItems.get(position).type == PinItem.ItemType.TYPE_MEDIA ? 1 : 3;
            }
        });
        scrollRecycler.setLayoutManager(layoutManager);
        scrollRecycler.setAdapter(pinAdapter);
        // Added last and kept at index 0 by updateMembers. The adapter's header callbacks supply
        // the actual view for it.
        pinItems.add(PinItem.header());
    }

    /**
     * Builds the map layer with two 115-pixel round buttons inset 46 pixels from the top corners.
     * Both start visible, and setPanelCollapsedState hides them when collapsed and shows them when
     * anchored or expanded.
     */
    private View createMapOverlay(Context context)
    {
        FrameLayout layout = new FrameLayout(context);
        mapView = new FNMapView(context);

        hideButton = new FrameLayout(context);
        ImageView hideImage = new ImageView(context);
        FrameLayout.LayoutParams hideLayout = new FrameLayout.LayoutParams(115, 115, Gravity.START | Gravity.TOP);
        hideLayout.leftMargin = 46;
        hideLayout.topMargin = 46;
        hideButton.setLayoutParams(hideLayout);
        hideImage.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        hideButton.setBackgroundResource(R.drawable.circle_dw_gray1_op50);
        hideImage.setImageResource(R.drawable.ic_basic_arrow_down_dk_normal);
        hideButton.addView(hideImage);

        moreButton = new FrameLayout(context);
        ImageView moreImage = new ImageView(context);
        FrameLayout.LayoutParams moreLayout = new FrameLayout.LayoutParams(115, 115, Gravity.END | Gravity.TOP);
        moreLayout.rightMargin = 46;
        moreLayout.topMargin = 46;
        moreButton.setLayoutParams(moreLayout);
        moreImage.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        moreButton.setBackgroundResource(R.drawable.circle_dw_gray1_op50);
        moreImage.setImageResource(R.drawable.ic_basic_more_dk_normal);
        moreButton.addView(moreImage);

        layout.addView(mapView);
        layout.addView(hideButton);
        layout.addView(moreButton);

        hideButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scrollRecycler.smoothScrollToPosition(0);
                setPanelState(PanelState.COLLAPSED);
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMorePopup();
            }
        });
        return layout;
    }

    /**
     * Looks up the card and header views once, and routes their clicks to clickListener. In
     * read-only mode it hides the actions that need a user member.
     */
    private void bindPinViews(View root)
    {
        titleText = (TextView) root.findViewById(R.id.txt_pin_title);
        distanceText = (TextView) root.findViewById(R.id.txt_pin_distance);
        summaryText = (TextView) root.findViewById(R.id.txt_pin_summary);
        specialInfoText = (TextView) root.findViewById(R.id.txt_pin_special_info);
        specialInfo2Text = (TextView) root.findViewById(R.id.txt_pin_special_info2);
        emojiText = (TextView) root.findViewById(R.id.txt_pin_emoji);
        ImageView emojiBackground = (ImageView) root.findViewById(R.id.img_pin_emoji_bg);
        favoriteImage = (ImageView) root.findViewById(R.id.img_favorite);
        moreImage = (ImageView) root.findViewById(R.id.img_more);
        more2Image = (ImageView) root.findViewById(R.id.img_more2);
        more2Image.setVisibility(View.GONE);
        voicePlayImage = (ImageView) root.findViewById(R.id.img_voice_play);
        directionImage = (ImageView) root.findViewById(R.id.img_direction2);
        audioPlayImage = (ImageView) root.findViewById(R.id.img_audio_play);
        descriptionView = (FNExpandableTextView) root.findViewById(R.id.etv_pin_description);
        timeText = (TextView) root.findViewById(R.id.txt_pin_time);
        voiceDurationText = (TextView) root.findViewById(R.id.txt_voice_duration);
        memberAvatar = (FNCropImageView) root.findViewById(R.id.img_member_avatar);
        pinCover = (FNCropImageView) root.findViewById(R.id.img_pin_cover);
        addressLayout = (RelativeLayout) root.findViewById(R.id.rl_pin_address);
        checkInMembersLayout = (RelativeLayout) root.findViewById(R.id.rl_check_in_members);
        addressText = (TextView) root.findViewById(R.id.txt_pin_address);
        speedLimitText = (TextView) root.findViewById(R.id.txt_speed_cam_limit);
        ownerNameText = (TextView) root.findViewById(R.id.txt_pin_owner_name);
        checkInText = (TextView) root.findViewById(R.id.txt_check_in);
        emojiLayout = (FrameLayout) root.findViewById(R.id.fl_pin_emoji);
        speedCamLayout = (FrameLayout) root.findViewById(R.id.fl_pin_speed_cam);
        checkInLayout = (FrameLayout) root.findViewById(R.id.fl_check_in);
        checkInLayout.setVisibility(View.GONE);
        checkInProgress = (ProgressBar) root.findViewById(R.id.pb_check_in);
        collapseLayout = (FNCropRelativeLayout) root.findViewById(R.id.crl_collapse_view);
        collapseLayout.setCropRoundRect(0.0f, 0.0f, 1.0f, 1.0f, 0.028f, 0.046f, Path.Direction.CW);

        // A tap on the collapsed card is forwarded to the drag view's click handler, so the whole
        // card reacts like the drag area.
        collapseView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dragLayout.callOnClick();
            }
        });

        memberAvatar.setCropCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        pinCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pinCover.setCropRoundRect(0.0f, 0.0f, 1.0f, 1.0f, 0.1f, 0.1f, Path.Direction.CW);

        favoriteImage.setOnClickListener(clickListener);
        voicePlayImage.setOnClickListener(clickListener);
        directionImage.setOnClickListener(clickListener);
        audioPlayImage.setOnClickListener(clickListener);
        addressLayout.setOnClickListener(clickListener);
        checkInMembersLayout.setOnClickListener(clickListener);
        moreImage.setOnClickListener(clickListener);
        more2Image.setOnClickListener(clickListener);
        checkInLayout.setOnClickListener(clickListener);

        if (isReadOnly())
        {
            checkInMembersLayout.setVisibility(View.GONE);
            favoriteImage.setVisibility(View.GONE);
            directionImage.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            more2Image.setVisibility(View.GONE);
            checkInLayout.setVisibility(View.GONE);
        }

        popupHelper.scale(root);
    }

    /**
     * Bottom sheet for a tapped comment, reusing the pin menu layout with only delete and cancel
     * shown. A comment that is not deletable gets a greyed delete entry with no listener set here.
     */
    private void showMoreDialog(final CommentItem item)
    {
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin_more_circle, null);

        popupHelper.scale(view);

        dialog.setContentView(view);
        TextView editText = (TextView) view.findViewById(R.id.txt_edit);
        TextView resendText = (TextView) view.findViewById(R.id.txt_resend);
        TextView deleteText = (TextView) view.findViewById(R.id.txt_delete);
        TextView cancelText = (TextView) view.findViewById(R.id.txt_cancel);
        final TextView shareText = (TextView) view.findViewById(R.id.txt_share);

        editText.setVisibility(View.GONE);
        resendText.setVisibility(View.GONE);
        shareText.setVisibility(View.GONE);
        deleteText.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The inflated sheet is widened to the full screen width before showing so it spans the
        // bottom edge.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();

        if (item.isDeletable())
        {
            deleteText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ThreadChecker.assertMainThread();

                    dialog.dismiss();
                    if (listener != null)
                    {
                        listener.onCommentDelete(GroupPinSlidingUpPanel.this, currentPin, item);
                    }
                }
            });
        }
        else
        {
            deleteText.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        cancelText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ThreadChecker.assertMainThread();
                dialog.dismiss();
            }
        });
    }

    /**
     * Binds the roster header, fixes its box at 1022 by 1125 pixels until updateCheckInList
     * recomputes the height, and wires the tabs, sort spinner and adapter. checkInAdapter is
     * created before refreshCheckInList, which returns early while it is null.
     */
    private void bindCheckInViews(View root)
    {
        checkInListLayout = (FNCropRelativeLayout) root.findViewById(R.id.crl_check_in_layout);
        checkInCountText = (TextView) root.findViewById(R.id.tv_check_in_count);
        noCheckInCountText = (TextView) root.findViewById(R.id.tv_no_check_in_count);
        checkInTab = (TextView) root.findViewById(R.id.tv_check_in);
        noCheckInTab = (TextView) root.findViewById(R.id.tv_no_check_in);
        allTab = (TextView) root.findViewById(R.id.tv_all);
        sortSpinner = (Spinner) root.findViewById(R.id.sp_sort);
        checkInRecycler = (RecyclerView) root.findViewById(R.id.rv_check_in);

        checkInListLayout.setCropRoundRect(0.0f, 0.0f, 1.0f, 1.0f, 0.028f, 0.028f, Path.Direction.CW);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) checkInListLayout.getLayoutParams();
        layoutParams.width = 1022;
        layoutParams.height = 1125;
        layoutParams.topMargin = 29;
        checkInListLayout.setLayoutParams(layoutParams);

        checkInRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        checkInAdapter = new CheckInAdapter(visibleMemberRows);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.check_in_sort1, android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);

        checkInRecycler.setAdapter(checkInAdapter);

        refreshCheckInList();

        checkInTab.setOnClickListener(clickListener);
        noCheckInTab.setOnClickListener(clickListener);
        allTab.setOnClickListener(clickListener);
        sortSpinner.setOnItemSelectedListener(sortListener);
        checkInAdapter.setAddListener(memberListener);

        popupHelper.scale(root);
    }

    /**
     * Manual check-in with checks in a fixed order: already checked in, then outside the time
     * window, then out of range. Only a pin passing all three goes to the network, and nothing
     * happens without a pin or user member.
     */
    private void checkIn(final Pin pin)
    {
        ThreadChecker.assertMainThread();

        if (pin == null || userMember == null)
        {
            return;
        }

        boolean inRange = GroupViewManager.isInRange(pin);
        boolean inPeriod = GroupViewManager.isInPeriod(pin);
        boolean checked = GroupViewManager.hasCheckedIn(pin, userMember.getId());

        if (checked)
        {
            ToastHelper.makeText(getContext(), getContext().getString(R.string.title_checked_in), Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (!inPeriod)
            {
                ToastHelper.makeText(getContext(), getContext().getString(R.string.point_checkin_card_not_in_period), Toast.LENGTH_SHORT).show();
            }
            else if (!inRange)
            {
                ToastHelper.makeText(getContext(), getContext().getString(R.string.point_checkin_card_not_in_range), Toast.LENGTH_SHORT).show();
            }
            else
            {
                startCheckingIn();
                // The request is sent only after the connection state arrives. When offline, the
                // spinner started just above is stopped here, or the button would stay disabled.
                ConnectionReceiver.notifyConnectionState(getContext(), new ConnectionReceiver.ConnectionListener()
                {
                    @Override
                    public void onConnectionChanged(boolean connected)
                    {
                        if (connected)
                        {
                            // The check-in type sent is the key of the first CheckInComment type
                            // name, which updateMembers later reads back as roster status 1.
                            PointShareApi.checkIn(pin, CheckInComment.toKey(CheckInComment.TYPE_NAMES[0]), new CheckInCallback<Pin>()
                            {
                                @Override
                                public void onResult(ApiError error, Pin refreshed, CommentItem item)
                                {
                                    ThreadChecker.assertMainThread();
                                    stopCheckingIn();

                                    if (error == null)
                                    {
                                        String result = getContext().getString(R.string.msg_manual_check_in_success);
                                        ToastHelper.makeText(getContext(), result, Toast.LENGTH_SHORT).show();

                                        if (listener != null)
                                        {
                                            listener.onPinCheckIn(refreshed, item);
                                        }
                                    }
                                    else
                                    {
                                        String result = getContext().getString(R.string.msg_check_in_failed);
                                        ToastHelper.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
                                    }

                                    // These run after success or failure. Each returns early on a
                                    // null pin, so a failed call that yields no refreshed pin
                                    // leaves the panel as it was, apart from the restored button.
                                    updatePinDetails(refreshed, members);
                                    updateMembers(refreshed, members);
                                    updateCheckInState(refreshed);
                                }
                            });
                        }
                        else
                        {
                            String result = getContext().getString(R.string.msg_no_network);
                            ToastHelper.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
                            stopCheckingIn();
                        }
                    }
                });
            }
        }
    }

    private void startCheckingIn()
    {
        checkingIn = true;
        updateCheckInState(currentPin);
    }

    private void stopCheckingIn()
    {
        checkingIn = false;
        updateCheckInState(currentPin);
    }

    /**
     * Sets the check-in button for the pin: shown only for check-in pins, greyed when
     * GroupViewManager says the user cannot check in, and labelled checked or not. It also pushes
     * a partial update with payload 1 (busy) or 0 (idle) to the user's status row in the list.
     */
    public void updateCheckInState(Pin pin)
    {
        ThreadChecker.assertMainThread();

        if (pin == null || userMember == null)
        {
            return;
        }

        // During a request the label is blanked and the spinner shown. Visibility is not touched
        // here, so the button stays as it was when the request began.
        if (checkingIn)
        {
            checkInLayout.setEnabled(false);
            checkInText.setText("");
            checkInProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            boolean enabled = GroupViewManager.canCheckIn(pin, userMember.getId());
            boolean checked = GroupViewManager.hasCheckedIn(pin, userMember.getId());

            checkInLayout.setVisibility(pin.getType() == PinType.CHECK_IN ? View.VISIBLE : View.GONE);
            checkInLayout.setBackgroundResource(enabled ? R.drawable.shape_background_mini : R.drawable.shape_background_mini_disable);
            checkInLayout.setEnabled(true);
            checkInText.setText(checked ? R.string.title_checked_in : R.string.title_check_in);
            checkInProgress.setVisibility(View.GONE);
        }

        if (pin.getType() == PinType.CHECK_IN)
        {
            for (int i = 0; i < pinItems.size(); i++)
            {
                if (pinItems.get(i).type == PinItem.ItemType.TYPE_CHECK_STATUS &&
                    pinItems.get(i).member.getId() == userMember.getId())
                {
                    pinAdapter.notifyItemChanged(i, Integer.valueOf(checkingIn ? 1 : 0));
                }
            }
        }

        // Applied last because the branch above can set the button visible.
        if (isReadOnly())
        {
            checkInLayout.setVisibility(View.GONE);
        }
    }

    /**
     * updatePin, refreshPin(Pin) and updateDirection all only refresh the check-in button for the
     * given pin.
     */
    public void updatePin(Pin pin)
    {
        updateCheckInState(pin);
    }

    public void refreshPin(Pin pin)
    {
        updateCheckInState(pin);
    }

    public void updateDirection(Pin pin)
    {
        updateCheckInState(pin);
    }

    /**
     * Scans the installed applications for an exact package-name match. An empty or null name
     * returns false without scanning.
     */
    private boolean isAppInstalled(String uri)
    {
        if (TextUtils.isEmpty(uri))
        {
            return false;
        }

        for (ApplicationInfo info : getContext().getPackageManager().getInstalledApplications(0))
        {
            if (uri.equals(info.packageName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the option list from the navigation apps found installed, then appends a cancel
     * label. With only cancel present it returns false without showing anything. The click handler
     * matches the chosen label, so cancel matches no branch and just closes the dialog.
     */
    private boolean showNavigationDialog(final GeoPoint a, final GeoPoint b)
    {
        ThreadChecker.assertMainThread();

        final ArrayList<String> options = new ArrayList<>();
        if (isAppInstalled("com.google.android.apps.maps"))
        {
            options.add("\u8c37\u6b4c\u5730\u56fe");
        }
        if (isAppInstalled("com.baidu.BaiduMap"))
        {
            options.add("\u767e\u5ea6\u5730\u56fe");
        }
        if (isAppInstalled("com.autonavi.minimap"))
        {
            options.add("\u9ad8\u5fb7\u5730\u56fe");
        }
        options.add(getContext().getString(R.string.confirm_cancel));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        CharSequence[] optionArray = options.toArray(new String[0]);

        builder.setItems(optionArray, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (options.get(which).equals("\u8c37\u6b4c\u5730\u56fe"))
                {
                    // Each launch sets stateDirty so the list position survives the activity
                    // switch.
                    stateDirty = true;
                    String saddr = "saddr=" + a.latitude + "," + a.longitude;
                    String daddr = "daddr=" + b.latitude + "," + b.longitude;
                    // Start and destination go in as saddr and daddr query parameters, and the
                    // intent is aimed at the maps activity class named here.
                    Uri uri = Uri.parse("http://maps.google.com/maps?" + saddr + "&" + daddr);

                    Intent navigation = new Intent(android.content.Intent.ACTION_VIEW, uri);
                    navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    getContext().startActivity(navigation);
                }
                else if (options.get(which).equals("\u767e\u5ea6\u5730\u56fe"))
                {
                    stateDirty = true;
                    // This intent sets only a data URI with origin and destination coordinates, so
                    // the system resolves it by scheme.
                    Intent i = new Intent();
                    StringBuilder sb = new StringBuilder();
                    sb.append("baidumap://map/direction?region=beijing");
                    sb.append("&origin=").append(a.latitude).append(",").append(a.longitude);
                    sb.append("&destination=").append(b.latitude).append(",").append(b.longitude);
                    sb.append("&mode=walking");

                    i.setData(Uri.parse(sb.toString()));
                    getContext().startActivity(i);
                }
                else if (options.get(which).equals("\u9ad8\u5fb7\u5730\u56fe"))
                {
                    stateDirty = true;
                    Intent i = new Intent();
                    StringBuilder sb = new StringBuilder();
                    i.setAction("android.intent.action.VIEW");
                    i.addCategory("android.intent.category.DEFAULT");
                    sb.append("amapuri://route/plan/?");
                    sb.append("slat=").append(a.latitude);
                    sb.append("&slon=").append(a.longitude);
                    sb.append("&dlat=").append(b.latitude);
                    sb.append("&dlon=").append(b.longitude);
                    sb.append("&dev=0&t=3");
                    i.setData(Uri.parse(sb.toString()));
                    getContext().startActivity(i);
                }
            }
        });

        // The builder is prepared before this check but shown only when at least one real option
        // exists.
        if (options.size() <= 1)
        {
            return false;
        }
        builder.show();
        return true;
    }

    /**
     * Redraws the details, distance and countdown, without the list or check-in button;
     * refreshPin() adds those.
     */
    public void setPinContent(Pin pin, Collection<Member> members)
    {
        updatePinDetails(pin, members);
        updateDistance(pin, members);
        updateCountdown(pin);
    }

    /**
     * Full redraw from currentPin and the held members. The collapsed card is then re-measured,
     * because its content, such as the description and avatar row, changes its height and the
     * panel height must follow.
     */
    private void refreshPin()
    {
        setPinContent(currentPin, members);
        updateMembers(currentPin, members);
        updateCheckInState(currentPin);
        collapseView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        setPanelHeight(collapseView.getMeasuredHeight());
    }

    /**
     * Entry point for displaying a pin. Switching to a different pin cancels both countdown
     * chains, re-arms canCountdown, stops voice playback and scrolls to the top. Showing the same
     * pin again keeps those running. Null pin or members does nothing.
     */
    public void showPin(final Pin pin, Collection<Member> members, final PanelState panelState)
    {
        ThreadChecker.assertMainThread();

        if (pin == null || members == null)
        {
            return;
        }

        audioPlayer.setListener(playbackListener);

        if (pin != currentPin)
        {
            canCountdown = true;
            countdownHandler.removeMessages(0);
            countdownHandler.removeMessages(1);
            CacheManager.getInstance().stop();
            scrollRecycler.smoothScrollToPosition(0);
        }

        currentPin = pin;
        this.members = members;

        // The description collapses on every show, so a long text expanded for one pin does not
        // stay open.
        descriptionView.setExpanded(false);
        refreshPin();

        // panelState applies only when coming from HIDDEN, so refreshing a visible pin keeps the
        // user's current panel position.
        if (getPanelState() == PanelState.HIDDEN)
        {
            setPanelState(panelState);
        }

        // After the local redraw, the pin is fetched from the server. On success the panel is
        // redrawn again through refreshPin; errors keep the local view.
        PointShareApi.fetchPin(pin, new PinCallback<Pin>()
        {
            @Override
            public void onResult(ApiError error, Pin refreshed)
            {
                if (error != null)
                {
                    return;
                }

                refreshPin();
            }
        });
    }

    public void showCollapsedPin(Pin pin, Collection<Member> members)
    {
        showPin(pin, members, PanelState.COLLAPSED);
    }

    public void showPin(Pin pin, Collection<Member> members)
    {
        showCollapsedPin(pin, members);
    }

    public void show(Pin pin, Collection<Member> members)
    {
        showCollapsedPin(pin, members);
    }

    /**
     * Shows the pin with the members the panel already holds, so it does nothing before a pin
     * has been shown with its members.
     */
    public void showPin(Pin pin)
    {
        showCollapsedPin(pin, members);
    }

    /**
     * Besides hiding, it dismisses the header popup and cancels any countdown so no tick updates a
     * hidden card. hidePanel and hide simply forward here.
     */
    public void hidePin()
    {
        ThreadChecker.assertMainThread();
        dismissPopup(false);
        setPanelState(PanelState.HIDDEN);
        canCountdown = true;
        countdownHandler.removeMessages(0);
        countdownHandler.removeMessages(1);
    }

    public void hidePanel()
    {
        hidePin();
    }

    @Override
    public void hide()
    {
        hidePin();
    }

    /**
     * Matches the map buttons and header popup to the settled panel state. When collapsed, the
     * card's own "more" icon is used and the map buttons hide. When anchored or expanded, the map
     * buttons take over and the card icon turns invisible. Anchored also dismisses the popup;
     * HIDDEN and DRAGGING leave everything unchanged.
     */
    private void setPanelCollapsedState()
    {
        if (getPanelState() == PanelState.COLLAPSED)
        {
            headerVisible = false;
            dismissPopup(true);
            moreImage.setVisibility(VISIBLE);
            hideButton.setVisibility(GONE);
            moreButton.setVisibility(GONE);
            return;
        }

        if (getPanelState() == PanelState.ANCHORED)
        {
            headerVisible = false;
            dismissPopup(true);
        }
        else if (getPanelState() != PanelState.EXPANDED)
        {
            return;
        }

        moreImage.setVisibility(INVISIBLE);
        hideButton.setVisibility(VISIBLE);
        moreButton.setVisibility(VISIBLE);
    }

    public boolean isExpanded()
    {
        return getPanelState() == PanelState.EXPANDED;
    }

    public boolean isHidden()
    {
        return getPanelState() == PanelState.HIDDEN;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public Pin getCurrentPin()
    {
        return currentPin;
    }

    public Collection<Member> getMembers()
    {
        return members;
    }

    /**
     * Back handling goes one step at a time: a list scrolled more than 10 pixels returns to the
     * top first, then EXPANDED goes to ANCHORED, then COLLAPSED, then HIDDEN with the countdown
     * stopped. DRAGGING swallows the press, and HIDDEN returns false so the host handles back
     * itself.
     */
    public boolean onBackPressed()
    {
        ThreadChecker.assertMainThread();

        if (scrollOffset > 10)
        {
            scrollRecycler.smoothScrollToPosition(0);
            scrollOffset = 0;
            return true;
        }

        switch (getPanelState())
        {
            case EXPANDED:
                setPanelState(PanelState.ANCHORED);
                return true;

            case ANCHORED:
                setPanelState(PanelState.COLLAPSED);
                return true;

            case COLLAPSED:
                setPanelState(PanelState.HIDDEN);
                canCountdown = true;
                countdownHandler.removeMessages(0);
                countdownHandler.removeMessages(1);
                return true;

            case DRAGGING:
                return true;

            default:
                return false;
        }
    }

    public boolean handleBackPressed()
    {
        return onBackPressed();
    }

    public boolean handleBack()
    {
        return onBackPressed();
    }

    public void updateComments(Pin pin, Collection<Member> members)
    {
        updateMembers(pin, members);
    }

    public void updateMemberStatus(Pin pin, Collection<Member> members)
    {
        updateMembers(pin, members);
    }

    /**
     * Rebuilds the list in a fixed order: header, group members, media, then for check-in pins the
     * user's status and a divider, then the user member row, comments newest first, and a "more"
     * link. It also rebuilds the roster rows. It needs the user member unless read-only.
     */
    public void updateMembers(Pin pin, Collection<Member> members)
    {
        ThreadChecker.assertMainThread();

        if (pin == null || members == null || userMember == null && !isReadOnly())
        {
            return;
        }

        // The header item is taken before clearing and put back first, keeping the adapter's
        // header at position 0.
        PinItem headerItem = pinItems.get(0);
        memberItems.clear();
        allMemberRows.clear();
        pinItems.clear();
        pinItems.add(headerItem);

        for (GroupMember groupMember : pin.getGroupMembers())
        {
            PinItem item = PinItem.ofGroupMember(groupMember);
            pinItems.add(item);
        }

        for (Certificate mediaFile : pin.getMedia())
        {
            PinItem item = PinItem.ofMedia(mediaFile);
            pinItems.add(item);
        }

        ArrayList<CommentItem> comments = pin.getComments();

        // For each member, the first check-in comment whose user id matches decides the roster
        // status. Example: a comment of type TYPE_NAMES[0] gives status 1 with its time, another
        // check-in type gives 2, and no comment gives status 0 with time 0.
        for (Member pinMember : members)
        {
            CheckInComment comment = null;
            for (CommentItem item : comments)
            {
                if (item instanceof CheckInComment && pinMember.getId() == item.getUserId().longValue())
                {
                    comment = (CheckInComment) item;
                    break;
                }
            }

            if (pinMember != null)
            {
                Certificate avatar = pinMember.getAvatar();
                String memberName = pinMember.getName();

                if (comment != null)
                {
                    long checkInTime = comment.getTime();
                    int checkInValue = comment.getType().equals(CheckInComment.TYPE_NAMES[0]) ? 1 : 2;
                    allMemberRows.add(new CheckInItem(0, avatar, memberName, checkInTime, checkInValue));
                }
                else
                {
                    allMemberRows.add(new CheckInItem(0, avatar, memberName, 0L, 0));
                }
            }
        }

        // Read-only panels stop after media and roster, so they show no status row, member row or
        // comments.
        if (isReadOnly())
        {
            pinAdapter.notifyDataSetChanged();
            return;
        }

        ArrayList<PinItem> list = new ArrayList<>();
        int maxItems = 10;
        int numItems = 0;

        // Only non-check-in comments whose author is among members are listed. Comments from
        // unknown users are dropped from both the list and memberItems.
        for (CommentItem comment : comments)
        {
            Member found = null;
            for (Member pinMember : members)
            {
                if (comment.getUserId().longValue() == pinMember.getId())
                {
                    found = pinMember;
                    break;
                }
            }

            if (found != null)
            {
                if (!(comment instanceof CheckInComment))
                {
                    CommentEntry newComment = new CommentEntry(found, comment);
                    memberItems.add(newComment);

                    PinItem pinItem = PinItem.ofComment(comment, found);
                    list.add(pinItem);
                }
            }
        }

        // Sorted by time descending, so the newest comment comes first before the cap below is
        // applied.
        Collections.sort(list, new Comparator<PinItem>()
        {
            @Override
            public int compare(PinItem first, PinItem second)
            {
                return Long.compare(second.comment.getTime(), first.comment.getTime());
            }
        });

        if (pin.getType() == PinType.CHECK_IN)
        {
            pinItems.add(PinItem.ofCheckInStatus(null, userMember, pin));
            pinItems.add(PinItem.ofCheckInDivider());
            refreshCheckInList();
        }

        pinItems.add(PinItem.ofMember(userMember));

        // At most 10 comments are shown. Example: with 12 comments, the first 10 are added, and on
        // the 11th a "more" link is added and the loop stops. With exactly 10, no link appears.
        for (PinItem item : list)
        {
            if (numItems >= maxItems)
            {
                pinItems.add(PinItem.ofMoreLink());
                break;
            }
            pinItems.add(item);
            numItems += 1;
        }

        pinAdapter.notifyDataSetChanged();
    }

    public void updateCheckIns(Pin pin, Collection<Member> members)
    {
        updatePinDetails(pin, members);
    }

    public void updatePinInfo(Pin pin, Collection<Member> members)
    {
        updatePinDetails(pin, members);
    }

    /**
     * Redraws the header card from the pin and members: map marker, owner name and avatar, time,
     * voice clip, address, description, then the type-specific parts. Null pin or members does
     * nothing.
     */
    public void updatePinDetails(Pin pin, Collection<Member> members)
    {
        if (pin == null || members == null)
        {
            return;
        }

        updateMapMarker(pin);

        ImageLoaderManager loader = ImageLoaderManager.getInstance();
        String ownerName = null;
        Certificate avatar = null;
        ArrayList<AudioCache> audios = pin.getAudios();
        GeoPoint location = pin.getLocation();

        // The owner is found by matching ids in members. If absent, the name shows empty and the
        // guest avatar is used.
        for (Member member : members)
        {
            if (member.getId() == pin.getOwnerId().longValue())
            {
                avatar = member.getAvatar();
                ownerName = member.getName();
                break;
            }
        }

        emojiText.setText(pin.getEmoji());
        moreImage.setVisibility(VISIBLE);
        timeText.setText(TimeUtils.formatTimestamp(pin.getCreatedTime(), "yyyy-MM-dd HH:mm"));
        ownerNameText.setText(ownerName != null ? ownerName : "");

        // displayItem's result is treated as success, so a failed load falls back to the guest
        // avatar just like a missing avatar.
        boolean hasAvatar = avatar != null && loader.displayItem(avatar, memberAvatar);
        if (!hasAvatar)
        {
            memberAvatar.setImageResource(R.drawable.group_avatar_guest);
        }

        // The small voice player appears for any pin type except audio guide when the pin has
        // audio, and uses the first clip. Audio-guide pins use the square audio button set further
        // down instead.
        if (pin.getType() != PinType.AUDIO_GUIDE && audios.size() > 0)
        {
            voicePlayImage.setTag(R.id.audio, audios.get(0));
            CacheManager manager = CacheManager.getInstance();

            if (manager.isPlaying())
            {
                voicePlayImage.setImageResource(R.drawable.btn_com_paulse_black);
                // If a clip is already playing, the pause icon and its duration are shown so the
                // card matches ongoing playback after a redraw.
                voiceDurationText.setText(TimeUtils.formatMinSec(manager.getDuration() / 1000));
            }
            else
            {
                voicePlayImage.setImageResource(R.drawable.btn_com_play_voice_black);
                voiceDurationText.setText(TimeUtils.formatMinSec(0L));
            }
            voicePlayImage.setVisibility(VISIBLE);
            voiceDurationText.setVisibility(VISIBLE);
        }
        else
        {
            voicePlayImage.setVisibility(INVISIBLE);
            voiceDurationText.setVisibility(INVISIBLE);
        }

        if (location != null)
        {
            setCoordinateText(addressText, pin, location);
            addressLayout.setVisibility(VISIBLE);
        }
        else
        {
            addressLayout.setVisibility(GONE);
        }

        if (pin.getDescription() != null && !pin.getDescription().equals(""))
        {
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(pin.getDescription());
        }
        else
        {
            descriptionView.setVisibility(GONE);
        }

        PinType type = pin.getType();

        switch (type)
        {
            case CHECK_IN:
                // The counts come back as [checked in, not checked in], and the strings carry a
                // ${NUM} placeholder. Example: counts {3, 5} produce the checked text with 3 and
                // the separator-prefixed unchecked text with 5.
                String memberNum = getContext().getString(R.string.title_checked_in_number);
                String noMemberNum = "\uff0e" + getContext().getString(R.string.title_no_check_in_number);
                specialInfoText.setVisibility(VISIBLE);
                specialInfo2Text.setVisibility(VISIBLE);
                speedCamLayout.setVisibility(View.GONE);
                pinCover.setVisibility(VISIBLE);
                emojiLayout.setVisibility(GONE);
                audioPlayImage.setVisibility(View.GONE);
                checkInMembersLayout.removeAllViews();

                if (pin.getMedia().size() > 0)
                {
                    Certificate certificate = pin.getMedia().get(0);
                    if (certificate == null || !loader.displayItem(certificate, pinCover))
                    {
                        pinCover.setImageResource(R.drawable.default_image_background);
                    }
                }
                else
                {
                    pinCover.setImageResource(R.drawable.default_image_background);
                }

                favoriteImage.setVisibility(GONE);
                titleText.setText(pin.getTitle());

                int[] checkCount = GroupViewManager.countCheckIns(members, pin);

                specialInfoText.setText(memberNum.replace("${NUM}", String.valueOf(checkCount[0])));
                specialInfo2Text.setText(noMemberNum.replace("${NUM}", String.valueOf(checkCount[1])));

                ArrayList<Member> inMembers = GroupViewManager.getCheckInMembers(members, pin);

                if (inMembers.size() > 0)
                {
                    // Avatars overlap at 63-pixel steps, 95 pixels wide. Only indexes 0 and 1 get
                    // faces; at index 2, a rotated "more" icon is placed at 126 pixels and the
                    // loop ends. Example: five checked-in members show two faces and the more
                    // icon.
                    for (int i = 0; i < inMembers.size(); i++)
                    {
                        if (i == 2)
                        {
                            FrameLayout moreLayout = new FrameLayout(getContext());
                            moreLayout.setBackgroundResource(R.drawable.ic_avatar_circel_white_shadow);
                            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(95, 95);
                            layoutParam.setMarginStart(i * 63);
                            moreLayout.setLayoutParams(layoutParam);

                            FNCropImageView moreAvatar = new FNCropImageView(getContext());
                            moreAvatar.setLayoutParams(new FrameLayout.LayoutParams(95, 95));
                            moreAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            moreAvatar.setImageResource(R.drawable.ic_basic_more_normal);
                            moreAvatar.setRotation(-90);

                            moreLayout.addView(moreAvatar);
                            popupHelper.scale(moreLayout);

                            checkInMembersLayout.addView(moreLayout);
                            break;
                        }

                        Member member = inMembers.get(i);
                        Certificate memberAvatar = member.getAvatar();
                        FNCropImageView checkInAvatarView = new FNCropImageView(getContext());

                        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(95, 95);
                        layoutParam.setMarginStart(i * 63);
                        checkInAvatarView.setLayoutParams(layoutParam);
                        checkInAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        checkInAvatarView.setCropCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);

                        if (memberAvatar == null || !loader.displayItem(memberAvatar, checkInAvatarView))
                        {
                            checkInAvatarView.setImageResource(R.drawable.group_avatar_guest);
                        }

                        popupHelper.scale(checkInAvatarView);
                        checkInMembersLayout.addView(checkInAvatarView);
                    }
                }
                break;

            case SPEED_CAM:
                String notSelected = getContext().getString(R.string.point_unselected_item);
                String cardTitle = getContext().getString(R.string.point_speed_cam_card_title);
                specialInfoText.setVisibility(VISIBLE);
                specialInfo2Text.setVisibility(GONE);
                speedCamLayout.setVisibility(View.VISIBLE);
                pinCover.setVisibility(GONE);
                emojiLayout.setVisibility(GONE);
                favoriteImage.setVisibility(View.VISIBLE);
                audioPlayImage.setVisibility(View.GONE);
                favoriteImage.setImageResource(R.drawable.icon_sign_exclamationmark_error_red);
                checkInMembersLayout.removeAllViews();

                if (pin instanceof SectorPin)
                {
                    SectorPin sectorPin = (SectorPin) pin;
                    ArrayList<String> sectorInfo = new ArrayList<>();

                    // A direction of "none" shows the all-directions label, and any other value is
                    // shown with a degree sign. The card title gets the speed type through its
                    // ${TYPE} placeholder.
                    String direction = sectorPin.getDirection().equals("none") ?
                            getContext().getString(R.string.point_speed_cam_direction_all_directions) :
                            sectorPin.getDirection() + "\u00b0";
                    String directionType = SectorPin.typeName(getContext(), sectorPin.getDirectionType());

                    sectorInfo.add(direction);
                    sectorInfo.add(directionType);

                    cardTitle = cardTitle.replace("${TYPE}", SectorPin.typeName(getContext(), sectorPin.getSpeedType()));

                    titleText.setText(cardTitle);
                    specialInfoText.setText(FormatUtils.join(sectorInfo, "\uff0e", notSelected));
                    speedLimitText.setText(String.valueOf(sectorPin.getSpeedLimit()));
                }
                break;

            case POST_PHOTO:
            case NORMAL:
                specialInfoText.setVisibility(GONE);
                specialInfo2Text.setVisibility(GONE);
                speedCamLayout.setVisibility(View.GONE);
                audioPlayImage.setVisibility(View.GONE);
                checkInMembersLayout.removeAllViews();

                // Normal and photo pins show the first media as a cover when it loads, and
                // otherwise fall back to the emoji view, unlike check-in and audio-guide pins,
                // which fall back to a default image.
                if (pin.getMedia().size() > 0)
                {
                    Certificate media = pin.getMedia().get(0);
                    if (media == null || !loader.displayItem(media, pinCover))
                    {
                        pinCover.setVisibility(GONE);
                        emojiLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        pinCover.setVisibility(VISIBLE);
                        emojiLayout.setVisibility(GONE);
                    }
                }
                else
                {
                    pinCover.setVisibility(GONE);
                    emojiLayout.setVisibility(View.VISIBLE);
                }

                favoriteImage.setVisibility(GONE);
                titleText.setText(pin.getTitle());
                summaryText.setText(pin.getDescription() != null && !pin.getDescription().equals("") ?
                        pin.getDescription() : getContext().getString(R.string.point_description_default_value));
                break;

            case AUDIO_GUIDE:
                specialInfoText.setVisibility(GONE);
                specialInfo2Text.setVisibility(GONE);
                speedCamLayout.setVisibility(View.GONE);
                pinCover.setVisibility(VISIBLE);
                emojiLayout.setVisibility(GONE);
                checkInMembersLayout.removeAllViews();

                if (pin.getMedia().size() > 0)
                {
                    Certificate media = pin.getMedia().get(0);
                    if (media == null || !loader.displayItem(media, pinCover))
                    {
                        pinCover.setImageResource(R.drawable.default_image_background);
                    }
                }
                else
                {
                    pinCover.setImageResource(R.drawable.default_image_background);
                }

                if (pin instanceof AudioGuidePin)
                {
                    AudioGuidePin guidePin = (AudioGuidePin) pin;
                    audioPlayImage.setVisibility(VISIBLE);
                    // The raw option is normalised before use, and the result decides the playback
                    // route that clickListener follows.
                    audioType = AudioGuideOptionsFragment.normalizeAudioOption(4, guidePin.getAudioOption());
                    audioUrl = guidePin.getAudioUrl();

                    if (audioType == 0 || audioType == 1)
                    {
                        // The tag is cleared first, so a pin without audio leaves the click
                        // handler no clip from an earlier pin.
                        audioPlayImage.setTag(R.id.audio, null);
                        if (audios.size() > 0)
                        {
                            audioPlayImage.setTag(R.id.audio, audios.get(0));
                            CacheManager manager = CacheManager.getInstance();
                            int resId = manager.isPlaying() ?
                                    R.drawable.btn_square_media_stop_normal :
                                    R.drawable.btn_square_media_play_normal;
                            audioPlayImage.setImageResource(resId);
                        }
                    }
                    else if (audioType == 2)
                    {
                        int resId = audioPlayer.isPlaying() ?
                                R.drawable.btn_square_media_stop_normal :
                                R.drawable.btn_square_media_play_normal;
                        audioPlayImage.setImageResource(resId);
                    }
                }
                else
                {
                    // A non-guide pin in this case gets no button, and the audio state is reset so
                    // a tap would do nothing. Other pin types only hide the button and leave
                    // audioType and audioUrl as they were.
                    audioPlayImage.setVisibility(GONE);
                    audioType = -1;
                    audioUrl = null;
                }

                favoriteImage.setVisibility(GONE);
                titleText.setText(pin.getTitle());
                summaryText.setText(pin.getDescription() != null && !pin.getDescription().equals("") ?
                        pin.getDescription() : getContext().getString(R.string.point_description_default_value));
                break;

            default:
                break;
        }

        // Applied after the type switch because several branches set these views visible.
        if (isReadOnly())
        {
            checkInMembersLayout.setVisibility(View.GONE);
            favoriteImage.setVisibility(View.GONE);
            directionImage.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            moreImage.setVisibility(GONE);
            more2Image.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the counts into the roster tabs and highlights the active filter with the pressed
     * border and white text, giving the other two the primary colour.
     */
    private void updateFilterButtons()
    {
        int[] checkCount = GroupViewManager.countCheckIns(members, currentPin);
        String memberNum = getContext().getString(R.string.title_checked_in_number);
        String noMemberNum = "\uff0e" + getContext().getString(R.string.title_no_check_in_number);
        checkInCountText.setText(memberNum.replace("${NUM}", String.valueOf(checkCount[0])));
        noCheckInCountText.setText(noMemberNum.replace("${NUM}", String.valueOf(checkCount[1])));

        if (filterMode == 0)
        {
            checkInTab.setBackgroundResource(R.drawable.filter_shape_border);
            checkInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));

            noCheckInTab.setBackgroundResource(R.drawable.filter_shape_border);
            noCheckInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));

            allTab.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            allTab.setTextColor(getContext().getResources().getColor(R.color.dw_white));
        }
        else if (filterMode == 1)
        {
            checkInTab.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            checkInTab.setTextColor(getContext().getResources().getColor(R.color.dw_white));

            noCheckInTab.setBackgroundResource(R.drawable.filter_shape_border);
            noCheckInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));

            allTab.setBackgroundResource(R.drawable.filter_shape_border);
            allTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
        }
        else if (filterMode == 2)
        {
            checkInTab.setBackgroundResource(R.drawable.filter_shape_border);
            checkInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));

            noCheckInTab.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            noCheckInTab.setTextColor(getContext().getResources().getColor(R.color.dw_white));

            allTab.setBackgroundResource(R.drawable.filter_shape_border);
            allTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
        }
    }

    /**
     * Filters allMemberRows by filterMode, keeps at most six, then sorts only those six. The sort
     * therefore reorders the first six matches in allMemberRows order and does not pick the top
     * six overall. A seventh match sets showMore.
     */
    private void updateCheckInList()
    {
        visibleMemberRows.clear();

        int counter = 0;
        boolean showMore = false;
        int maxItems = 6;

        switch (filterMode)
        {
            case 1:
                for (CheckInItem item : allMemberRows)
                {
                    if (item.status == 1 || item.status == 2)
                    {
                        if (visibleMemberRows.size() == maxItems)
                        {
                            showMore = true;
                            break;
                        }
                        visibleMemberRows.add(item);
                    }
                }
                break;

            case 2:
                for (CheckInItem item : allMemberRows)
                {
                    if (item.status == 0)
                    {
                        if (visibleMemberRows.size() == maxItems)
                        {
                            showMore = true;
                            break;
                        }
                        visibleMemberRows.add(item);
                    }
                }
                break;

            case 0:
                for (CheckInItem item : allMemberRows)
                {
                    if (visibleMemberRows.size() == maxItems)
                    {
                        showMore = true;
                        break;
                    }
                    visibleMemberRows.add(item);
                }
                break;
        }

        Collections.sort(visibleMemberRows, new Comparator<CheckInItem>()
        {
            @Override
            public int compare(CheckInItem a1, CheckInItem a2)
            {
                if (sortMode == 0)
                {
                    return Long.compare(a2.checkInTime, a1.checkInTime);
                }

                if (sortMode == 1)
                {
                    return Long.compare(a1.checkInTime, a2.checkInTime);
                }

                if (sortMode == 2)
                {
                    return a1.name.compareTo(a2.name);
                }

                if (sortMode == 3)
                {
                    return a2.name.compareTo(a1.name);
                }

                return Long.compare(a2.checkInTime , a1.checkInTime);
            }
        });

        // An empty checked-in view gets one placeholder row (kind 2) and a height sized as if five
        // rows were present. Otherwise a "more" row (kind 1) is appended when matches were cut
        // off.
        if (filterMode == 1 && visibleMemberRows.size() == 0)
        {
            visibleMemberRows.add(new CheckInItem(2, null, null, 0L, 0));
            counter = 5;
        }
        else
        {
            if (showMore)
            {
                visibleMemberRows.add(new CheckInItem(1, null, null, 0L, 0));
            }
            counter = visibleMemberRows.size();
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) checkInListLayout.getLayoutParams();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // Heights scale by the shorter screen side over 1080. Example: seven rows on a 720×1280
        // screen give a ratio of 0.667, so the height is (7×182+400)×0.667, about 1116 pixels.
        double widthRatio  = (screenWidth < screenHeight ? screenWidth : screenHeight) / 1080d;

        layoutParams.height = (int) ((counter * 182 + 400) * widthRatio);
        layoutParams.topMargin = (int) (widthRatio * 29);
        checkInListLayout.setLayoutParams(layoutParams);

        // The corner radii are given as fractions of the box, so dividing 14.4 by the current size
        // keeps the corners the same size whatever the height.
        checkInListLayout.setCropRoundRect(0, 0, 1, 1, 14.4f / layoutParams.width, 14.4f / layoutParams.height, Path.Direction.CW);
    }

    /**
     * Public so callers can re-sync the roster. It does nothing until bindCheckInViews has created
     * the adapter.
     */
    public void refreshCheckInList()
    {
        if (checkInAdapter == null)
        {
            return;
        }

        updateFilterButtons();
        updateCheckInList();
        checkInAdapter.notifyDataSetChanged();
    }

    /**
     * Spinner positions mean different sorts per filter. For all or not-checked-in, position 0 is
     * name ascending (2) and 1 is descending (3). For checked-in, the position is the sort mode
     * itself: 0 newest, 1 oldest.
     */
    private AdapterView.OnItemSelectedListener sortListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            if (filterMode == 0 || filterMode == 2)
            {
                if (position == 0)
                {
                    sortMode = 2;
                }
                else if (position == 1)
                {
                    sortMode = 3;
                }
            }
            else if (filterMode == 1)
            {
                sortMode = position;
            }
            refreshCheckInList();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };

    /**
     * The roster's "add" row opens the full check-in list with every row and the current counts.
     */
    private final CheckInAdapter.AddListener memberListener = new CheckInAdapter.AddListener()
    {
        @Override
        public void onAdd()
        {
            stateDirty = true;
            int[] counts = GroupViewManager.countCheckIns(members, currentPin);
            CheckInListFragment.show(allMemberRows, counts, false);
        }
    };

    /**
     * Bottom sheet for pin actions. Edit and delete get listeners only for group owners,
     * administrators or editable pins; otherwise they are greyed. It reads group and currentPin
     * directly, so setGroup and a shown pin are required before it opens.
     */
    private void showMorePopup()
    {
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin_more_circle, null);

        popupHelper.scale(view);

        dialog.setContentView(view);
        TextView editText = (TextView) view.findViewById(R.id.txt_edit);
        TextView resendText = (TextView) view.findViewById(R.id.txt_resend);
        TextView deleteText = (TextView) view.findViewById(R.id.txt_delete);
        TextView cancelText = (TextView) view.findViewById(R.id.txt_cancel);
        final TextView shareText = (TextView) view.findViewById(R.id.txt_share);

        editText.setVisibility(View.VISIBLE);
        resendText.setVisibility(View.GONE);
        deleteText.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();
        Constants.MemberStatus role = group.getRole();
        boolean canEdit = (role == Constants.MemberStatus.OWNER || role == Constants.MemberStatus.ADMINISTRATOR || currentPin.isEditable());

        if (canEdit)
        {
            editText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ThreadChecker.assertMainThread();
                    stateDirty = true;

                    dialog.dismiss();
                    if (listener != null)
                    {
                        listener.onPinEdit(GroupPinSlidingUpPanel.this, currentPin);
                    }
                }
            });

            deleteText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ThreadChecker.assertMainThread();
                    dialog.dismiss();
                    if (listener != null)
                    {
                        // Delete is reported as onPinMore, leaving the action to the listener.
                        listener.onPinMore(GroupPinSlidingUpPanel.this, currentPin);
                    }
                }
            });
        }
        else
        {
            deleteText.setTextColor(getResources().getColor(R.color.dw_gray5));
            editText.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        cancelText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ThreadChecker.assertMainThread();
                dialog.dismiss();
            }
        });

        // A pin that already has a share key in a secret group gets a greyed share entry with no
        // listener set here. Every other case shows share and reports it.
        if (currentPin.getShareKey() != null && group.getType() == Constants.GroupType.SECRET)
        {
            shareText.setTextColor(getResources().getColor(R.color.dw_gray5));
        }
        else
        {
            shareText.setVisibility(View.VISIBLE);
            shareText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ThreadChecker.assertMainThread();
                    if (listener != null)
                    {
                        listener.onPinShare(GroupPinSlidingUpPanel.this, currentPin);
                    }
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Shows a bar at the top of the window with the pin title and its own more and hide buttons,
     * routed through clickListener by id. The early return keeps repeated scroll events from
     * stacking popups.
     */
    private void showPopup(boolean animated)
    {
        if (popupWindow != null && popupWindow.isShowing())
        {
            return;
        }

        View view = LayoutInflater.from(getContext()).inflate(R.layout.adapter_popup_post_actionbar_item, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setAnimationStyle(animated ? R.style.fade_in_fade_out_animation: 0);
        popupWindow.showAtLocation(dragLayout, Gravity.TOP, 0, 0);
        popupWindow.setOutsideTouchable(true);

        TextView titleView = (TextView)view.findViewById(R.id.tv_title);
        titleView.setText(currentPin.getTitle());

        view.findViewById(R.id.iv_more).setOnClickListener(clickListener);
        view.findViewById(R.id.iv_hide).setOnClickListener(clickListener);

        popupHelper.scale(view);
    }

    /**
     * Nulling the field after dismissal is what lets showPopup build a fresh one next time.
     */
    private void dismissPopup(boolean animated)
    {
        if (popupWindow == null)
        {
            return;
        }

        popupWindow.setAnimationStyle(animated ? R.style.fade_in_fade_out_animation: 0);
        popupWindow.dismiss();
        popupWindow = null;
    }

    /**
     * Switching filters resets the sort to that filter's default and swaps the spinner's choices:
     * name ascending with check_in_sort2 for 0 and 2, newest first with check_in_sort1 for 1.
     * Example: from 1 to 2 with sortMode 0 sets sort 2 and returns true; repeating the same mode
     * and sort returns false.
     */
    private boolean setFilterMode(int mode, int sort)
    {
        boolean needRefresh = false;

        if (filterMode != mode)
        {
            filterMode = mode;
            int arrayRes = 0;

            if (filterMode == 0 || filterMode == 2)
            {
                sort = 2;
                arrayRes = R.array.check_in_sort2;
            }
            else if (filterMode == 1)
            {
                sort = 0;
                arrayRes = R.array.check_in_sort1;
            }

            if (arrayRes != 0)
            {
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                        arrayRes, android.R.layout.simple_spinner_dropdown_item);
                sortSpinner.setAdapter(adapter);
            }
            needRefresh = true;
        }

        if (sortMode != sort)
        {
            sortMode = sort;
            needRefresh = true;
        }
        return needRefresh;
    }

    /**
     * Ticks once a second on the main looper. Message 0 counts down to a start time and message 1
     * to an end time; each carries its target in milliseconds as obj.
     */
    private final Handler countdownHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            long dateMs;
            int seconds;
            int numH;
            int numM;
            int numS;
            Message msg_c;

            switch (msg.what)
            {
                case 0: // 未開始
                    dateMs = (Long) msg.obj;
                    // Once the start passes, the chain is re-armed and updateCountdown runs again,
                    // which then chooses the time-remaining or no-end branch for the same pin.
                    if (dateMs <= System.currentTimeMillis())
                    {
                        canCountdown = true;
                        updateCountdown(currentPin);
                        break;
                    }
                    // Splits the remaining seconds into hours, minutes and seconds. Example: 3725
                    // seconds gives 1 hour, 2 minutes and 5 seconds, shown as "01:02:05" in the
                    // ${NUM} slot.
                    seconds = ((int) (dateMs - System.currentTimeMillis())) / 1000;
                    numH = seconds / 3600;
                    numM = (seconds - numH * 3600) / 60;
                    numS = seconds - numH * 3600 - numM * 60;
                    String countdown = String.format(Locale.getDefault(), "%02d:%02d:%02d", numH, numM, numS);

                    summaryText.setText(getContext().getString(R.string.point_checkin_card_duration_not_yet_countdown).replace("${NUM}", countdown));

                    msg_c = new Message();
                    msg_c.what = 0;
                    msg_c.obj = dateMs;
                    // Each tick posts the next one a second later, so the countdown runs until
                    // the target passes or something calls removeMessages. showPin on a new pin, hidePin and
                    // onBackPressed from COLLAPSED are the places that do so.
                    sendMessageDelayed(msg_c, 1000);
                    break;
                case 1: // 打卡中
                    dateMs = (Long) msg.obj;
                    // When the end passes, the chain stops by not posting again, shows the ended
                    // text and re-arms canCountdown.
                    if (dateMs <= System.currentTimeMillis())
                    {
                        canCountdown = true;
                        summaryText.setText(R.string.point_checkin_card_duration_end);
                        break;
                    }
                    seconds = ((int) (dateMs - System.currentTimeMillis())) / 1000;
                    numH = seconds / 3600;
                    numM = (seconds - numH * 3600) / 60;
                    numS = seconds - numH * 3600 - numM * 60;
                    String countdown_r = String.format(Locale.getDefault(), "%02d:%02d:%02d", numH, numM, numS);

                    summaryText.setText(getContext().getString(R.string.point_checkin_card_duration_remaining_countdown).replace("${NUM}", countdown_r));

                    msg_c = new Message();
                    msg_c.what = 1;
                    msg_c.obj = dateMs;
                    sendMessageDelayed(msg_c, 1000);
                    break;
            }
        }
    };

    /**
     * Picks the summary text for a check-in pin from its UTC start and end strings. More than a
     * day away shows whole days; under a day starts a ticking countdown; no end shows the no-limit
     * text; a past end shows the ended text. Other pin types are left alone, and the pin must not
     * be null.
     */
    public void updateCountdown(Pin pin)
    {
        PinType pinType = pin.getType();

        if (pinType != PinType.CHECK_IN || !(pin instanceof CheckInPin))
        {
            return;
        }

        CheckInPin checkInPin = (CheckInPin) pin;
        String timeText = "yyyy-MM-dd HH:mm:ss";
        Date startTime = null;
        Date endTime = null;

        if (checkInPin.getStartTime().length() > 0 || checkInPin.getEndTime().length() > 0)
        {
            if (checkInPin.getStartTime().length() > 0)
            {
                startTime = TimeUtils.parseDateUtc(checkInPin.getStartTime(), timeText);
            }

            if (checkInPin.getEndTime().length() > 0)
            {
                endTime = TimeUtils.parseDateUtc(checkInPin.getEndTime(), timeText);
            }

            if (startTime != null && startTime.getTime() > System.currentTimeMillis())
            {
                // Whole days by truncating division. Example: 30 hours ahead gives 1, so the day
                // text shows; 20 hours ahead gives 0, so the countdown starts instead.
                int notYetDay = (int) ((startTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60 * 24));

                if (notYetDay > 0)
                {
                    summaryText.setText(summaryText.getContext().getString(R.string.point_checkin_card_duration_not_yet).replace("${DAY}", String.valueOf(notYetDay)));
                }
                else
                {
                    // A running chain already updates the text, so a redraw must not start a
                    // second one.
                    if (!canCountdown)
                    {
                        return;
                    }

                    if (countdownHandler.hasMessages(0))
                    {
                        countdownHandler.removeMessages(0);
                    }

                    canCountdown = false;

                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = startTime.getTime();
                    countdownHandler.sendMessage(msg);
                }
            }
            else if (endTime != null && endTime.getTime() < System.currentTimeMillis())
            {
                if (countdownHandler.hasMessages(1))
                {
                    countdownHandler.removeMessages(1);
                    canCountdown = true;
                }

                summaryText.setText(R.string.point_checkin_card_duration_end);
            }
            else if (startTime != null && endTime == null)
            {
                if (countdownHandler.hasMessages(0))
                {
                    countdownHandler.removeMessages(0);
                    canCountdown = true;
                }

                summaryText.setText(R.string.title_check_in_forever);
            }
            else
            {
                if (countdownHandler.hasMessages(0))
                {
                    countdownHandler.removeMessages(0);
                    canCountdown = true;
                }

                // An end that is missing or failed to parse becomes now. That gives 0 days and a
                // countdown whose first tick already shows the ended text.
                if (endTime == null)
                {
                    endTime = new Date();
                }

                int remainingDay = (int) ((endTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60 * 24));

                if (remainingDay > 0)
                {
                    summaryText.setText(summaryText.getContext().getString(R.string.point_checkin_card_duration_remaining).replace("${DAY}", String.valueOf(remainingDay)));
                }
                else
                {
                    if (!canCountdown)
                    {
                        return;
                    }

                    if (countdownHandler.hasMessages(1))
                    {
                        countdownHandler.removeMessages(1);
                    }

                    canCountdown = false;

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = endTime.getTime();
                    countdownHandler.sendMessage(msg);
                }
            }
        }
        else
        {
            summaryText.setText(R.string.title_check_in_forever);
        }
    }

    public void updateDistance(Pin pin)
    {
        updateDistance(pin, members);
    }

    /**
     * Shows the distance from the device's last fix to currentPin's location. Under 1000 metres it
     * shows metres, otherwise kilometres, with two decimals; for example 850.5 gives "850.50 m"
     * and 2500 gives "2.50 km". "?? km" appears when either point is missing.
     */
    public void updateDistance(Pin pin, Collection<Member> members)
    {
        if (pin == null || members == null)
        {
            return;
        }

        GeoPoint pinLocation = currentPin.getLocation();
        Location deviceLocation = GpsManager.getInstance().getLastKnownLocation();

        String distanceDisplay = "?? km";
        float[] distanceCalculate = new float[1];

        if (pinLocation != null && deviceLocation != null)
        {
            Location.distanceBetween(pinLocation.latitude, pinLocation.longitude,
                    deviceLocation.getLatitude(), deviceLocation.getLongitude(), distanceCalculate);
            distanceDisplay = distanceCalculate[0] > -1 ?
                    (distanceCalculate[0] < 1000 ?
                            String.format(Locale.getDefault(), "%.2f m", distanceCalculate[0]) :
                            String.format(Locale.getDefault(), "%.2f km", distanceCalculate[0] / 1000)) : "?? km";
        }
        distanceText.setText(distanceDisplay);

        if (pin.getType() == PinType.SPEED_CAM)
        {
            String speedText_prefix = getContext().getString(R.string.point_speed_cam_card_current_speed_title);
            float speed = 0;

            // The listener reports the user's speed in metres per second, converted to km/h and
            // rounded up. Example: 4.2 m/s becomes 15.12 and is shown as 16. A missing listener or
            // user member, or a speed of 0 or less, shows 0.
            if (listener != null && userMember != null)
            {
                float speedMs = listener.getSpeed(userMember.getId());
                if (speedMs > 0)
                {
                    speed = speedMs * 3600 / 1000;
                }
            }

            summaryText.setText(speedText_prefix.replace("${SPEED}", String.valueOf((int) Math.ceil(speed))));
        }
    }

    /**
     * Keeps the audio-guide button in step with the AppDataStore stream. It is registered in
     * showPin and on attach, and cleared when hidden or detached.
     */
    private AppDataStore.DownloadProgressListener playbackListener = new AppDataStore.DownloadProgressListener()
    {
        @Override
        public void onProgress(int taskId)
        {
        }

        @Override
        public void onComplete(int taskId)
        {
            if (audioPlayImage != null)
            {
                audioPlayImage.setImageResource(R.drawable.btn_square_media_play_normal);
            }
        }

        @Override
        public void onError(int taskId)
        {

        }

        @Override
        public void onStart(int taskId)
        {
            if (audioPlayImage != null)
            {
                audioPlayImage.setImageResource(R.drawable.btn_square_media_stop_normal);
            }
        }
    };

    public void setUserMember(Member member)
    {
        userMember = member;
    }

    public void setGroup(Group2 group)
    {
        this.group = group;
    }

    public void setListener(PinListener listener)
    {
        this.listener = listener;
    }

    /**
     * Despite the name, this only registers a panel slide listener; hideMoreDialog removes it.
     */
    public void showMoreDialog(PanelSlideListener listener)
    {
        addPanelSlideListener(listener);
    }

    public void hideMoreDialog(PanelSlideListener listener)
    {
        removePanelSlideListener(listener);
    }

    /**
     * Callbacks to the host for actions the panel cannot finish itself: deleting, editing, sharing
     * and reporting, opening media or the check-in member list, and after a successful check-in.
     * getSpeed supplies the user's current speed in metres per second for speed-cam cards.
     */
    public interface PinListener
    {
        float getSpeed(final long userId);

        void onCommentDelete(GroupPinSlidingUpPanel panel, Pin pin, CommentItem comment);

        void onCheckInMembersClick(Pin pin);

        void onPinCheckIn(Pin refreshed, CommentItem item);

        void onMediaMore(GroupPinSlidingUpPanel panel, Pin pin, GroupMedia[] gallery, GroupMedia item);

        void onPinEdit(GroupPinSlidingUpPanel panel, Pin pin);

        void onPinMore(GroupPinSlidingUpPanel panel, Pin pin);

        void onPinShare(GroupPinSlidingUpPanel panel, Pin pin);

        boolean onPinReport(GroupPinSlidingUpPanel panel, Pin pin, String message, boolean isQuickReport);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // These registrations mirror the removals in onDetachedFromWindow, so re-attaching the
        // panel restores them. The collapsed-state pass then matches the buttons to the panel
        // state.
        addPanelSlideListener(panelListener);
        scrollRecycler.addOnScrollListener(scrollListener);
        setPanelCollapsedState();
        if (currentPin != null && !isHidden())
        {
            audioPlayer.setListener(playbackListener);
        }

        // A header that was visible when detached is shown again without animation.
        if (headerVisible)
        {
            showPopup(false);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        removePanelSlideListener(panelListener);
        scrollRecycler.removeOnScrollListener(scrollListener);
        dismissPopup(false);
        // Both audio paths are stopped on detach, so playback does not outlive the view.
        CacheManager.getInstance().stop();
        audioPlayer.setListener(null);
        if (audioPlayer.isPlaying())
        {
            audioPlayer.stop();
        }
        super.onDetachedFromWindow();
    }

    private final PanelSlideListener panelListener = new PanelSlideListener()
    {
        @Override
        public void onPanelSlide(View view, float offset)
        {
        }

        // Any settled visible state clears stateDirty and re-syncs the buttons. HIDDEN also resets
        // the list to the top and stops both players, so nothing keeps playing under a hidden
        // panel.
        @Override
        public void onPanelStateChanged(View panel, PanelState prev, PanelState current)
        {
            switch (current)
            {
                case EXPANDED:
                case ANCHORED:
                case COLLAPSED:
                    stateDirty = false;
                    setPanelCollapsedState();
                    break;

                case HIDDEN:
                    stateDirty = false;
                    scrollRecycler.scrollToPosition(0);
                    CacheManager.getInstance().stop();
                    audioPlayer.setListener(null);

                    if (audioPlayer.isPlaying())
                    {
                        audioPlayer.stop();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);
            scrollOffset += dy;

            int[] posit = new int[2];
            titleText.getLocationInWindow(posit);

            // The title counts as off screen when it has scrolled more than its own height above
            // the window top. A location of (0, 0) is also treated that way.
            if ((posit[0] == 0 && posit[1] == 0) || posit[1] < -titleText.getHeight())
            {
                headerVisible = true;
            }
            else
            {
                headerVisible = false;
            }

            if (headerVisible)
            {
                showPopup(true);
            }
            else
            {
                dismissPopup(true);
            }
        }
    };

    /**
     * Drives the audio-guide button for CacheManager playback (routes 0 and 1). Every end event,
     * whether stop, completion or error, restores the play icon.
     */
    private AudioRecordListener audioListener = new AudioRecordListener()
    {
        @Override
        public void onProgress(final int milliseconds)
        {
        }

        @Override
        public void onStart(final CacheManager manager)
        {
            ThreadChecker.assertMainThread();
            audioPlayImage.setImageResource(R.drawable.btn_square_media_stop_normal);
        }

        @Override
        public void onStop(CacheManager manager)
        {
            ThreadChecker.assertMainThread();
            audioPlayImage.setImageResource(R.drawable.btn_square_media_play_normal);
        }

        @Override
        public void onComplete(CacheManager manager)
        {
            ThreadChecker.assertMainThread();
            audioPlayImage.setImageResource(R.drawable.btn_square_media_play_normal);
        }

        @Override
        public void onError(CacheManager manager)
        {
            ThreadChecker.assertMainThread();
            audioPlayImage.setImageResource(R.drawable.btn_square_media_play_normal);
        }
    };

    /**
     * Drives the small voice player. Progress updates the time text, and each end event resets the
     * pause icon and time to zero.
     */
    private AudioRecordListener voiceListener = new AudioRecordListener()
    {
        @Override
        public void onProgress(final int milliseconds)
        {
            ThreadChecker.assertMainThread();
            voiceDurationText.setText(TimeUtils.formatMinSec(milliseconds));
        }

        @Override
        public void onStart(final CacheManager manager)
        {
            ThreadChecker.assertMainThread();
            voicePlayImage.setImageResource(R.drawable.btn_com_paulse_black);
        }

        @Override
        public void onStop(CacheManager manager)
        {
            ThreadChecker.assertMainThread();
            voicePlayImage.setImageResource(R.drawable.btn_com_play_voice_black);
            voiceDurationText.setText(TimeUtils.formatMinSec(0L));
        }

        @Override
        public void onComplete(CacheManager manager)
        {
            ThreadChecker.assertMainThread();
            voicePlayImage.setImageResource(R.drawable.btn_com_play_voice_black);
            voiceDurationText.setText(TimeUtils.formatMinSec(0L));
        }

        @Override
        public void onError(CacheManager manager)
        {
            ThreadChecker.assertMainThread();
            voicePlayImage.setImageResource(R.drawable.btn_com_play_voice_black);
            voiceDurationText.setText(TimeUtils.formatMinSec(0L));
        }
    };

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle b = (Bundle) state;
            Parcelable recyclerState = b.getParcelable("recyclerViewState");
            // A missing "scrollYPosition" reads as 0 and the -999 saved when nothing was dirty
            // fails the check, so only a real positive offset is restored.
            int scrollPos = b.getInt("scrollYPosition");

            if (recyclerState != null && scrollRecycler.getLayoutManager() != null)
            {
                scrollRecycler.getLayoutManager().onRestoreInstanceState(recyclerState);
            }
            if (scrollPos > 0)
            {
                scrollOffset = scrollPos;
            }
            state = b.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
        // Posted so the button layout is re-synced after the restored panel state has been
        // applied.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                setPanelCollapsedState();
            }
        });
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle b = new Bundle();
        b.putParcelable("superState", super.onSaveInstanceState());
        int scrollPos = -999;

        // The list position is saved only when stateDirty was set by an action that left the
        // panel, and the flag is cleared on save. Otherwise a null list state and -999 are saved,
        // and restore skips both.
        if (scrollRecycler.getLayoutManager() != null && stateDirty)
        {
            stateDirty = false;
            b.putParcelable("recyclerViewState", scrollRecycler.getLayoutManager().onSaveInstanceState());
            scrollPos = scrollOffset;
        }
        else
        {
            b.putParcelable("recyclerViewState", null);
        }
        b.putInt("scrollYPosition", scrollPos);
        return b;
    }
}
