/*
 * Shows a group's posts, photos, pins, drawings and routes in one sliding-up panel made of a
 * recycler list, a horizontal row of filter chips and a row of type tabs. Data arrives through
 * setData or one of its many aliases, which copy the collections and start a background
 * MediaListLoadTask through loadItems. Tab taps, the mode button, panel state changes and state
 * restore all reload through that same method. Row taps go to the host's GroupMediaListener, while
 * "more" taps open bottom dialogs whose edit, delete and share actions depend on the user's group
 * role, the item's creator and the group type, so setGroup and setData must run before them. When
 * the list comes to rest, visible speed camera pin rows get place names from a Geocoder on a
 * worker thread, and a new drag stops that thread.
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
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.RealmThread;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.fragment.group.media.FilterAdapter;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.fragment.group.item.GroupMemberInfo;
import com.alrivel.doweing.fragment.group.media.MediaAdapter;
import com.alrivel.doweing.fragment.group.media.TypeAdapter;
import com.alrivel.doweing.fragment.group.media.TypeItem;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The panel is its own SlidingUpPanelLayout. The inflated content is both its body and its drag
 * view. The base class's states (hidden, collapsed, anchored, expanded, dragging) decide when the
 * list reloads and what the back key does.
 */
public class GroupMediaSlidingUpPanel extends SlidingUpPanelLayout {
    /**
     * Callbacks to the host. Every call from this panel first checks that a listener is set. With
     * none, taps are dropped and the isXSelected queries answer false.
     */
    public interface GroupMediaListener {
        void onPinOpen(GroupMediaSlidingUpPanel view, Pin pin);
        void onPostOpen(GroupMediaSlidingUpPanel view, GroupPost post);
        void onRouteOpen(GroupMediaSlidingUpPanel view, Route route);
        void onDrawingOpen(GroupMediaSlidingUpPanel view, Drawing drawing);
        void onChallengeOpen(GroupMediaSlidingUpPanel view, Challenge challenge);
        void onItemClick(GroupMediaSlidingUpPanel view, GroupMemberInfo item);
        void onPinMediaClick(GroupMediaSlidingUpPanel view, Pin pin, GroupMedia media);
        /**
         * items holds one entry per media row of the list as shown at tap time, in list order. The
         * tapped pin and media are passed beside it; they are not looked up within it.
         */
        void onPinMediaListClick(GroupMediaSlidingUpPanel view, Pin pin, GroupMedia media,
                                 MediaItemInfo[] items);
        /**
         * Called with the whole chip state after any chip changes. The four booleans mirror the
         * built-in chips, and startTime and endTime stay -1 unless a date chip is checked.
         * filterTags holds the titles of the other checked chips.
         */
        void onFilterChanged(boolean filterByOwner, boolean filterByVisibility,
                             boolean filterByStatus, boolean filterByTime,
                             long startTime, long endTime,
                             ArrayList<String> filterTags);
        /**
         * Answered for the media adapter, which asks through the panel's callback with the item
         * ids it holds.
         */
        boolean isPinSelected(long pinId);
        boolean isPostSelected(long postId);
        boolean isRouteSelected(long routeId);
        boolean isDrawingSelected(long drawingId);
        boolean isChallengeSelected(long challengeId);
        void onSearchClick();
        void onFilterClick();
        Long getPinCursor();
        Long getPostCursor();
        Long getRouteCursor();
        Long getDrawingCursor();
        Long getChallengeCursor();
        void onPinEdit(GroupMediaSlidingUpPanel view, Pin pin);
        void onPinShare(GroupMediaSlidingUpPanel view, Pin pin);
        void onPinDelete(GroupMediaSlidingUpPanel view, Pin pin);
        void onPostEdit(GroupMediaSlidingUpPanel view, GroupPost post);
        void onPostShare(GroupMediaSlidingUpPanel view, GroupPost post);
        void onPostDelete(GroupMediaSlidingUpPanel view, GroupPost post);
        void onRouteEdit(GroupMediaSlidingUpPanel view, Route route);
        void onRouteShare(GroupMediaSlidingUpPanel view, Route route);
        void onRouteDelete(GroupMediaSlidingUpPanel view, Route route);
        void onDrawingShare(GroupMediaSlidingUpPanel view, Drawing drawing);
        void onDrawingDelete(GroupMediaSlidingUpPanel view, Drawing drawing);
        void onChallengeEdit(GroupMediaSlidingUpPanel view, Challenge challenge);
        void onChallengeShare(GroupMediaSlidingUpPanel view, Challenge challenge);
        void onChallengeDelete(GroupMediaSlidingUpPanel view, Challenge challenge);
        void onPostLongPress(GroupMediaSlidingUpPanel view, GroupPost post);
        void onChallengeLongPress(GroupMediaSlidingUpPanel view, Challenge challenge);
    }

    static final String TAG = GroupMediaSlidingUpPanel.class.getSimpleName();

    /**
     * Scales inflated views and dimensions. The same instance goes to the media, filter and type
     * adapters, to every more dialog and to the anchor height in onLayout.
     */
    private AutoScaler sizeHelper;
    LinearLayout emptyContentLayout;
    private RelativeLayout searchBar;
    private ImageView modeSwitchButton;
    ImageView emptyImage;
    RecyclerView mainList;
    private RecyclerView searchList;
    private RecyclerView categoryList;
    TextView emptyText;
    private ImageView searchButton;
    FrameLayout contentFrame;
    FrameLayout progressFrame;
    private ImageView filterButton;

    private Group2 group;
    /**
     * The panel's own copies of the last data from setData. They let tab switches and state
     * restores reload without the host, and each setData replaces them with new lists.
     */
    private Collection<Pin> pins = new ArrayList<>();
    private Collection<Drawing> drawings = new ArrayList<>();
    private Collection<Route> routes = new ArrayList<>();
    private Collection<GroupPost> posts = new ArrayList<>();
    private Collection<Challenge> challenges = new ArrayList<>();
    private Collection<Member> members = new ArrayList<>();

    /** Preserved list instance state. */
    private SparseArray<int[]> scrollPositions = new SparseArray<>();

    /**
     * Filter chips. The first four are built in the constructor and are recognised later only by
     * title, in filterListener and in applyFilterType. For that reason addSearchItem refuses a
     * second chip with an existing title.
     */
    ArrayList<FilterItem> searchItems = new ArrayList<>();

    /**
     * Type tabs, in the order they are drawn. The constructor fills it with all five, and
     * applyDisplayFilter rebuilds it from a bitmask.
     */
    private ArrayList<TypeItem> categories = new ArrayList<>();

    /**
     * Tab drawn as selected. It starts at post to match the starting displayType of 16.
     * categoryListener, applyDisplayFilter and state restore keep both in step, except that a tab
     * kind with no filter bit changes only this field.
     */
    private TypeItem.Kind selectedType = TypeItem.Kind.TYPE_POST;

    /** Type of data to display, one of the filter bits 2, 4, 8, 16 or 32. */
    int displayType = 16;

    /** Display mode, 0 by default. */
    int displayMode = 0;

    /** Selection mode descriptor. */
    private boolean selectMode = false;

    /** Recycler view */
    GridLayoutManager layoutManager;
    /**
     * Created once in the constructor and never replaced. It stays null when the view is built in
     * the layout editor, which is why setData and setSelectMode test it.
     */
    MediaAdapter mediaAdapter;
    private FilterAdapter searchAdapter;
    private TypeAdapter categoryAdapter;
    /**
     * Natural height of one scaled post row, measured once in the constructor. onLayout adds it to
     * a fixed scaled amount to place the anchor point.
     */
    int postItemHeight;

    /** Load ID */
    int loadId = 0;
    /** Is loading speed camera addresses? */
    private volatile boolean loadingAddresses = false;
    /**
     * Generation number of geocoding passes. A worker remembers the number it started with and
     * quits once the number changes; pauseAddressLoading raises it. It is volatile so the worker
     * thread sees a raise made on the main thread.
     */
    private volatile int addressPass;

    // Sort filter
    boolean sortByCreatedTime = true;
    // One refresh per show
    boolean pendingRefresh = true;

    /**
     * Set by setData. The more dialogs read its current user id without a null check, so setData
     * has to run before any row's more button can be tapped.
     */
    private GroupInfo currentUser;
    /**
     * May be null; every forward in this class checks it first.
     */
    GroupMediaListener listener;

    public GroupMediaSlidingUpPanel(Context context) {
        this(context, null);
    }

    public GroupMediaSlidingUpPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the whole panel once: inflates the content, looks up its views, wires the main list
     * to the media adapter, builds the chip and tab rows and measures one post row. In the layout
     * editor it stops right after adding the content, leaving the lists, adapters and buttons
     * unset.
     */
    public GroupMediaSlidingUpPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Set up auto scaler
        sizeHelper = new AutoScaler(context, 1080, 1920, 0);

        // Inflate the layout
        View mainView = LayoutInflater.from(context).inflate(
                R.layout.view_group_media_sliding_up, null, false);
        addView(mainView);
        setDragView(mainView);
        setPanelHeight(0);

        // Make sure code inside this region only runs on actual device
        if(isInEditMode()) return;

        // Initialize fields
        emptyContentLayout = (LinearLayout) mainView.findViewById(R.id.ll_content_empty);
        searchBar = (RelativeLayout)mainView.findViewById(R.id.rl_search);
        modeSwitchButton = (ImageView) mainView.findViewById(R.id.img_mode_switch);
        emptyImage = (ImageView)mainView.findViewById(R.id.img_content_empty);
        mainList = (RecyclerView)mainView.findViewById(R.id.rv_main);
        searchList = (RecyclerView)mainView.findViewById(R.id.rv_search);
        categoryList = (RecyclerView)mainView.findViewById(R.id.rv_category);
        emptyText = (TextView)mainView.findViewById(R.id.txt_content_empty);
        searchButton = (ImageView)mainView.findViewById(R.id.img_search);
        contentFrame = (FrameLayout)mainView.findViewById(R.id.fl_content);
        progressFrame = (FrameLayout)mainView.findViewById(R.id.fl_progress);
        filterButton = (ImageView)mainView.findViewById(R.id.img_filter);

        // Set up main list
        layoutManager = new GridLayoutManager(getContext(), 1);
        // The span count stays 1 in this class. The display mode reaches the list only through
        // mediaAdapter.setListMode in loadItems.
        mainList.setLayoutManager(layoutManager);
        // Scroll state drives geocoding. A drag ends the running pass, and coming to rest starts a
        // pass for the rows visible then.
        mainList.addOnScrollListener(scrollListener);

        // Opens, clicks and long presses are forwarded to the host with this panel as the first
        // argument, and selection queries are answered by the host. The four more buttons open
        // dialogs in this class: challenge opens showPostMoreDialog, post opens
        // showFeedMoreDialog, route opens showEventMoreDialog and drawing opens
        // showLinkMoreDialog.
        mediaAdapter = new MediaAdapter(sizeHelper, new MediaAdapter.MediaActionListener() {
            @Override
            public void onPinOpen(Pin pin) {
                if(listener != null) listener.onPinOpen(GroupMediaSlidingUpPanel.this, pin);
            }

            @Override
            public void onPinMediaClick(Pin pin, GroupMedia media) {
                if(listener != null) listener.onPinMediaClick(GroupMediaSlidingUpPanel.this,
                        pin, media);
            }

            @Override
            public void onChallengeMore(Challenge challenge) {
                showPostMoreDialog(challenge);
            }

            @Override
            public void onPostMore(GroupPost post) {
                showFeedMoreDialog(post);
            }

            @Override
            public void onRouteMore(Route route) {
                showEventMoreDialog(route);
            }

            @Override
            public void onDrawingMore(Drawing drawing) {
                showLinkMoreDialog(drawing);
            }

            @Override
            public void onPostClick(GroupPost post) {
                if(listener != null) listener.onPostOpen(GroupMediaSlidingUpPanel.this, post);
            }

            @Override
            public void onPostLongPress(GroupPost post) {
                if(listener != null) listener.onPostLongPress(GroupMediaSlidingUpPanel.this, post);
            }

            @Override
            public void onRouteClick(Route route) {
                if(listener != null) listener.onRouteOpen(GroupMediaSlidingUpPanel.this, route);
            }

            @Override
            public void onDrawingClick(Drawing drawing) {
                if(listener != null) {
                    listener.onDrawingOpen(GroupMediaSlidingUpPanel.this, drawing);
                }
            }

            @Override
            public void onChallengeClick(Challenge challenge) {
                if(listener != null) {
                    listener.onChallengeOpen(GroupMediaSlidingUpPanel.this, challenge);
                }
            }

            @Override
            public void onChallengeLongPress(Challenge challenge) {
                if(listener != null) {
                    listener.onChallengeLongPress(GroupMediaSlidingUpPanel.this, challenge);
                }
            }

            @Override
            public boolean isPinSelected(long pinId) {
                return listener != null && listener.isPinSelected(pinId);
            }

            @Override
            public boolean isPostSelected(long postId) {
                return listener != null && listener.isPostSelected(postId);
            }

            @Override
            public boolean isRouteSelected(long routeId) {
                return listener != null && listener.isRouteSelected(routeId);
            }

            @Override
            public boolean isDrawingSelected(long drawingId) {
                return listener != null && listener.isDrawingSelected(drawingId);
            }

            @Override
            public boolean isChallengeSelected(long challengeId) {
                return listener != null && listener.isChallengeSelected(challengeId);
            }

            // The route is dropped; the host receives only the tapped row through onItemClick.
            @Override
            public void onRouteItemClick(Route route, GroupMemberInfo item) {
                if(listener != null) {
                    listener.onItemClick(GroupMediaSlidingUpPanel.this, item);
                }
            }

            @Override
            public void onPinMore(Pin pin) {
                showPinMoreDialog(pin);
            }

            @Override
            public void onPinMediaListClick(Pin pin, GroupMedia clickedMedia) {
                // Collect media items
                ArrayList<MediaItemInfo> mediaItems = new ArrayList<>();

                // Rows are read from the adapter at tap time, so the array covers only the rows of
                // the type and filters now shown. Each media row adds its member with its pin's
                // title, creator id and location, so every media row needs a pin. Example: rows
                // pin, media, media, pin, media give three entries in that order.
                List<GroupMemberInfo> memberItems = mediaAdapter.getItems();
                for(GroupMemberInfo info : memberItems) {
                    if(info.type == GroupMemberInfo.ItemType.TYPE_MEDIA)
                        mediaItems.add(new MediaItemInfo(info.member, info.pin.getTitle(),
                                info.pin.getCreatorId(), info.pin.getLocation()));
                }

                // Call listener
                if(listener != null)
                    listener.onPinMediaListClick(GroupMediaSlidingUpPanel.this, pin, clickedMedia,
                            mediaItems.toArray(new MediaItemInfo[0]));
            }
        });
        mainList.setAdapter(mediaAdapter);
        setScrollableView(mainList);

        // Set up search list
        LinearLayoutManager searchLayoutManager = new LinearLayoutManager(getContext());
        // Chips scroll sideways in a single row.
        searchLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        searchList.setLayoutManager(searchLayoutManager);

        searchItems.clear();
        // The four built-in chips. Their titles come from string resources and are the only thing
        // filterListener and applyFilterType use to tell them apart, so changing a resource
        // changes which flag a chip drives.
        searchItems.add(new FilterItem(getResources().getString(R.string.filter_mine_title),
                false, true));
        searchItems.add(new FilterItem(getResources().getString(R.string.filter_visible_title),
                false, true));
        searchItems.add(new FilterItem(getResources().getString(R.string.filter_today_title),
                false, true));
        searchItems.add(new FilterItem(getResources().getString(R.string.fitler_activated_title),
                false, false));
        searchAdapter = new FilterAdapter(searchItems, sizeHelper, filterListener);
        searchList.setAdapter(searchAdapter);

        /** Set Category Tab for search */
        categoryList.setLayoutManager(new LinearLayoutManager(getContext(),
                RecyclerView.HORIZONTAL, false));

        // All five tabs, photo first. applyDisplayFilter can later cut this down to the enabled
        // types, in the same order.
        categories.clear();
        categories.add(new TypeItem(TypeItem.Kind.TYPE_PHOTO));
        categories.add(new TypeItem(TypeItem.Kind.TYPE_DRAWING));
        categories.add(new TypeItem(TypeItem.Kind.TYPE_PIN));
        categories.add(new TypeItem(TypeItem.Kind.TYPE_POST));
        categories.add(new TypeItem(TypeItem.Kind.TYPE_ROUTE));

        categoryAdapter = new TypeAdapter(categories, sizeHelper, categoryListener);
        categoryList.setAdapter(categoryAdapter);

        // Set button listeners
        modeSwitchButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        filterButton.setOnClickListener(clickListener);

        // Get post item height
        View postItem = LayoutInflater.from(getContext()).inflate(
                R.layout.adapter_group_media_sliding_up_post_list_item,
                new LinearLayout(getContext()), true);
        // inflate with a root and attachToRoot true returns that root, so postItem is the
        // throwaway LinearLayout holding one post row. It is scaled the same way real rows are
        // before it is measured.
        sizeHelper.scaleView(postItem);
        // A spec of 0 means UNSPECIFIED with size 0 in both directions, so the measured height is
        // the content's natural height and is not limited by the screen.
        postItem.measure(0, 0);
        postItemHeight = postItem.getMeasuredHeight();
    }

    /**
     * Listen for item click, change data, refresh list, switch mode or switch feed type
     */
    private OnClickListener clickListener = new OnClickListener() {
        // The mode button switches between list mode 0 and one other mode. From 0 it goes to 2
        // when photos (type 2) are shown and to 1 otherwise; from 1 or 2 it goes back to 0.
        // Example: photos in mode 0 go to 2, then back to 0. After a mode change the list reloads
        // with null collections and refresh set. Search and filter taps return early, so they only
        // notify the host.
        @Override
        public void onClick(View v) {
            // If layout mode switch is clicked then cycle the display mode
            if(v.getId() == R.id.img_mode_switch) {
                // Make new display mode
                displayMode = displayMode == 0
                        ? (displayType == 2 ? 2 : 1) : 0;
            }

            // If search button is clicked pass to listener
            else if (v.getId() == R.id.img_search) {
                if (listener != null) listener.onSearchClick();
                return;
            }

            // If filter button is clicked pass to listener
            else if(v.getId() == R.id.img_filter) {
                if(listener != null)
                    listener.onFilterClick();
                return;
            }

            // Reload
            loadItems(null, null, null, null, null, null,
                    true, null);
        }
    };

    /**
     * Registered while the panel is attached to a window. It reloads the list when the panel
     * settles into collapsed, anchored or expanded from any state except hidden. A change from
     * dragging to expanded reloads; a change straight from hidden to anchored does not.
     */
    private SlidingUpPanelLayout.PanelSlideListener panelStateListener =
            new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // Do nothing
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            // If state has changed then refresh list and UI
            if(previousState != PanelState.HIDDEN && (newState == PanelState.COLLAPSED ||
                    newState == PanelState.ANCHORED || newState == PanelState.EXPANDED))
                loadItems(null, null, null, null, null, null,
                        true, null);
        }
    };

    /**
     * Recomputes every flag from the full chip list on each change. Built-in chips are told apart
     * by title and copy their checked state either way. Any other chip counts only when checked:
     * as a date range if its type is date, otherwise as a text tag. Example: Mine and Today
     * checked, Visible and activated unchecked, plus a checked text chip park, gives owner true,
     * visibility false, status false, time true, range -1 to -1 and tags [park].
     */
    private FilterAdapter.FilterCallback filterListener = new FilterAdapter.FilterCallback() {
        @Override
        public void onFilterSelected(ArrayList<FilterItem> items) {
            ThreadChecker.checkThread();

            boolean filterByOwner = false;
            boolean filterByVisibility = false;
            boolean filterByStatus = false;
            boolean filterByTime = false;
            ArrayList<String> filterTags = new ArrayList<>();
            // -1 at both ends tells the host that no date range is checked.
            long startTime = -1;
            long endTime = -1;

            for (FilterItem item : items) {
                // If filter is "Mine" then filter only matches by owner
                if (item.getTitle().equals(getResources().getString(R.string.filter_mine_title)))
                    filterByOwner = item.isChecked();

                // If filter is "Visible" then filter only matches by visibility
                else if(item.getTitle().equals(getResources().getString(R.string.filter_visible_title)))
                    filterByVisibility = item.isChecked();

                // If filter is by post status then filter only matches by status
                else if(item.getTitle().equals(getResources().getString(R.string.fitler_activated_title)))
                    filterByStatus = item.isChecked();

                else if(item.getTitle().equals(getResources().getString(R.string.filter_today_title)))
                    filterByTime = item.isChecked();

                else {
                    // Unchecked custom chips add nothing.
                    if(!item.isChecked()) continue;
                    // If highlighted item is date then get date range
                    if (item.getFilterType().equals(FilterItem.FilterType.TYPE_DATE)) {
                        // When several date chips are checked, the last one in chip order sets the
                        // range.
                        startTime = item.getStartTime();
                        endTime = item.getEndTime();
                    }

                    // Otherwise item must be text so put that into tag
                    else
                        filterTags.add(item.getTitle());
                }
            }

            // Call listener
            if(listener != null)
                listener.onFilterChanged(filterByOwner, filterByVisibility, filterByStatus,
                        filterByTime, startTime, endTime, filterTags);
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // SETTLING changes nothing, so a fling neither stops nor starts a pass until the list
            // comes to rest.
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING) pauseAddressLoading();
            else if(newState == RecyclerView.SCROLL_STATE_IDLE) loadSpeedCamAddresses();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    /** Listens for category selection and switches the shown type */
    private TypeAdapter.TypeListener categoryListener = new TypeAdapter.TypeListener() {
        // selectedType is set before the kind is mapped. A kind with no filter bit therefore still
        // moves the tab highlight, while the list stays as it is.
        @Override
        public void onTypeSelected(TypeItem typeItem) {
            // When type is selected, filter the list by type
            selectedType = typeItem.type;
            int newType;

            // Map the selected type to its filter bit
            switch (typeItem.type) {
                // Kinds other than the five listed map to 0, which the check below ignores.
                default:
                    newType = 0;
                    break;
                case TYPE_PHOTO:
                    newType = 2;
                    break;
                case TYPE_DRAWING:
                    newType = 4;
                    break;
                case TYPE_PIN:
                    newType = 8;
                    break;
                case TYPE_POST:
                    newType = 16;
                    break;
                case TYPE_ROUTE:
                    newType = 32;
                    break;
            }

            // Only known types change the list
            if(newType != 0) {
                // If this type is already shown, scroll back to the top
                if (newType == displayType) {
                    // Tapping the tab already shown scrolls to the top and forgets that type's
                    // saved position, so a later return to this type also starts at the top.
                    mainList.smoothScrollToPosition(0);
                    scrollPositions.remove(displayType);
                    return;
                }

                // Get position info for current list
                int[] scrollPosition = new int[]{layoutManager.findFirstVisibleItemPosition(), 0};

                if (layoutManager.getOrientation() == RecyclerView.VERTICAL) {
                    if (layoutManager.getChildCount() > 0) {
                        // Get item
                        View firstItem = layoutManager.getChildAt(0);

                        scrollPosition[1] = layoutManager.getDecoratedTop(firstItem);
                    }
                } else {
                    if (layoutManager.getChildCount() > 0) {
                        View firstItem = layoutManager.getChildAt(0);

                        scrollPosition[1] = layoutManager.getDecoratedLeft(firstItem);
                    }
                }

                // Save scroll position
                scrollPositions.put(displayType, scrollPosition);

                // Load the new items
                displayType = newType;
                // The old type's position was stored under displayType before the field took the
                // new bit, so each type keeps its own entry. The progress frame is shown for the
                // load; this method does not hide it again.
                if(progressFrame.getVisibility() != View.VISIBLE)
                    progressFrame.setVisibility(View.VISIBLE);
                // Reloads from the panel's held collections with refresh set. The callback reads
                // displayType when it runs, so it restores the position of whichever type is
                // current then, or scrolls to the top when that type has none saved.
                loadItems(pins, drawings, routes, posts, challenges, members,
                        true, new Runnable() {
                            @Override
                            public void run() {
                                // Restore list instance state
                                int[] scrollPosition = scrollPositions.get(displayType);
                                if(scrollPosition != null)
                                    layoutManager.scrollToPositionWithOffset(
                                            scrollPosition[0], scrollPosition[1]);
                                else
                                    layoutManager.scrollToPositionWithOffset(0, 0);
                            }
                        });
            }
        }

        // The tab adapter draws a tab as selected when its kind equals selectedType, whether or
        // not that kind has a filter bit.
        @Override
        public boolean isTypeSelected(TypeItem typeItem) {
            // If this type of type is selected then return true, otherwise return false
            return selectedType.equals(typeItem.type);
        }
    };

    /** Create place name */
    private String getPlaceName(Context context, Pin pin) {
        // If there's no coordinate info then return an empty name
        if (pin == null) return "";

        // Get coordinate
        GeoPoint coord = pin.getLocation();
        // A missing pin or location returns an empty name before any Geocoder is made.
        if (coord == null) return "";

        // Use native device tool to obtain address from coordinates
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        String fullName = "";

        // Get address from coordinate, since Geocoder.getFromLocation returns a list of addresses
        // just grab the first item since it should be the most accurate
        try {
            // getFromLocation blocks while it looks up the address, which is why
            // loadSpeedCamAddresses calls this method on its own thread. At most one result is
            // requested.
            List<Address> place = geocoder.getFromLocation(coord.latitude, coord.longitude, 1);

            // An empty string, not null, is returned when nothing is found. The caller stores it,
            // so the row no longer has a null address and is not looked up again.
            if (place == null || place.size() <= 0) return "";

            // Start with the admin area if it isn't null, then the locality
            Address address = place.get(0);

            // Admin area and locality are joined with no separator, and a missing part adds
            // nothing. Example: admin area Bavaria and locality Munich give BavariaMunich; if both
            // are missing the result is an empty string.
            fullName += address.getAdminArea() != null ? address.getAdminArea() : "";
            fullName += address.getLocality() != null ? address.getLocality() : "";
            return fullName;

        } catch (IOException e) {
            // Only getFromLocation can throw here, and it runs before anything is appended, so a
            // failure returns the empty string.
            e.printStackTrace();
        }
        return fullName;
    }

    /**
     * Display pin more dialog
     */
    private void showPinMoreDialog(Pin pin) {
        // Bottom sheet for a pin's more button. Pins, routes and drawings share this layout and
        // hide its resend entry. Posts and challenges use dialog_post_more_circle and never touch
        // a resend entry.
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_pin_more_circle, null);
        // Scaled before it becomes the dialog's content, the same way rows are scaled.
        sizeHelper.scaleView(view);

        // Configure view
        dialog.setContentView(view);

        // Get layouts
        TextView editButton = view.findViewById(R.id.txt_edit);
        TextView resendButton = view.findViewById(R.id.txt_resend);
        TextView deleteButton = view.findViewById(R.id.txt_delete);
        TextView shareButton = view.findViewById(R.id.txt_share);
        TextView cancelButton = view.findViewById(R.id.txt_cancel);

        // Hide resend button
        editButton.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);

        // Set layout parameters
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The layout params exist only after setContentView, which gives the content MATCH_PARENT
        // params. The width is then pinned to the screen width in pixels so the sheet spans the
        // display.
        params.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);

        // Configure dialog
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        // Show dialog
        dialog.show();

        // If the current user is the creator or the user is the group owner or admin
        // then show edit, delete button
        boolean multiChoiceMode = false;
        // Edit and delete are granted to the group's owner and administrators, and to the pin's
        // creator, matched by equals on the ids. group and currentUser are read without null
        // checks, so setGroup and setData must have run.
        MemberStatus myRole = group.getMyRole();
        if (myRole == MemberStatus.OWNER || myRole == MemberStatus.ADMINISTRATOR
                || pin.getCreatorId().equals(currentUser.getCurrentUserId()))
            multiChoiceMode = true;

        // If multi choice mode
        if (multiChoiceMode) {
            // Set listeners for buttons
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();
                    if(listener != null)
                        listener.onPinEdit(GroupMediaSlidingUpPanel.this, pin);
                    dialog.dismiss();
                }
            });

            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();
                    if(listener != null)
                        listener.onPinDelete(GroupMediaSlidingUpPanel.this, pin);

                    dialog.dismiss();
                }
            });
        }

        // Otherwise grey out edit and delete buttons
        else {
            // Without the right, edit and delete stay visible in grey with no click listener, so
            // tapping them does nothing and the dialog stays open.
            deleteButton.setTextColor(getResources().getColor(R.color.dw_gray5));
            editButton.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.checkThread();
                dialog.dismiss();
            }
        });

        // If pin's share code is not null and the group is secret then disable share button
        if(pin.getShareCode() == null || group.getGroupType() != GroupRoles.GroupType.SECRET) {
            // Sharing is refused only when the pin has a share code and the group is SECRET.
            // Example: a SECRET group with a pin that has no share code still allows sharing, and
            // a group that is not SECRET always does.
            shareButton.setVisibility(View.VISIBLE);

            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();
                    if(listener != null) {
                        listener.onPinShare(GroupMediaSlidingUpPanel.this, pin);
                    }

                    dialog.dismiss();
                }
            });
        }

        // Otherwise grey out share button
        else
            shareButton.setTextColor(getResources().getColor(R.color.dw_gray5));
    }

    /**
     * Display challenge more dialog
     */
    private void showPostMoreDialog(Challenge challenge) {
        // Challenges use the post layout with their own rules. Edit and delete follow the role or
        // the challenge's user id, and share follows the test below.
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_post_more_circle, null);
        sizeHelper.scaleView(view);

        // Configure view
        dialog.setContentView(view);

        // Get layouts
        TextView editButton = view.findViewById(R.id.txt_edit);
        TextView deleteButton = view.findViewById(R.id.txt_delete);
        TextView shareButton = view.findViewById(R.id.txt_share);
        TextView cancelButton = view.findViewById(R.id.txt_cancel);

        // Set layout parameters
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);

        // Configure dialog
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        // Show dialog
        dialog.show();

        // If the current user is the creator or the user is the group owner or admin
        // then show edit, delete button
        boolean multiChoiceMode = false;
        MemberStatus myRole = group.getMyRole();
        if (myRole == MemberStatus.OWNER || myRole == MemberStatus.ADMINISTRATOR
                || challenge.getUserId().equals(currentUser.getCurrentUserId()))
            multiChoiceMode = true;

        // If multi choice mode
        if (multiChoiceMode) {
            // Set listeners for buttons
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();
                    if(listener != null)
                        listener.onChallengeEdit(GroupMediaSlidingUpPanel.this, challenge);
                    dialog.dismiss();
                }
            });

            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();
                    if(listener != null)
                        listener.onChallengeDelete(GroupMediaSlidingUpPanel.this, challenge);

                    dialog.dismiss();
                }
            });
        }

        // Otherwise grey out edit and delete buttons
        else {
            deleteButton.setTextColor(getResources().getColor(R.color.dw_gray5));
            editButton.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.checkThread();
                dialog.dismiss();
            }
        });

        // If the creator is this user or the group is not secret, enable share
        if(challenge.getUserId() == currentUser.getCurrentUserId() ||
                group != null && group.getGroupType() != GroupRoles.GroupType.SECRET) {
            // Share is enabled when challenge.getUserId() == the current user id, or when the
            // group is set and not SECRET. Unlike pins, a share code plays no part.
            shareButton.setVisibility(View.VISIBLE);

            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();
                    if(listener != null)
                        listener.onChallengeShare(GroupMediaSlidingUpPanel.this, challenge);

                    dialog.dismiss();
                }
            });
        }

        // Otherwise grey out share button
        else
            shareButton.setTextColor(getResources().getColor(R.color.dw_gray5));
    }

    /**
     * Posts use the same layout and rules as challenges, with the post's creator id in place of
     * the user id; the edit and delete test uses equals on the ids.
     */
    private void showFeedMoreDialog(GroupPost post) {
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_post_more_circle, null);
        sizeHelper.scaleView(view);

        // Configure view
        dialog.setContentView(view);

        // Get layouts
        TextView editButton = view.findViewById(R.id.txt_edit);
        TextView deleteButton = view.findViewById(R.id.txt_delete);
        TextView shareButton = view.findViewById(R.id.txt_share);
        TextView cancelButton = view.findViewById(R.id.txt_cancel);

        // Set layout parameters
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);

        // Configure dialog
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        // Show dialog
        dialog.show();

        // If the current user is the creator or the user is the group owner or admin
        // then show edit, delete button
        boolean multiChoiceMode = false;
        MemberStatus myRole = group.getMyRole();
        if (myRole == MemberStatus.OWNER || myRole == MemberStatus.ADMINISTRATOR
                || post.getCreatorId().equals(currentUser.getCurrentUserId()))
            multiChoiceMode = true;

        // If multi choice mode
        if (multiChoiceMode) {
            // Set listeners for buttons
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();
                    if(listener != null)
                        listener.onPostEdit(GroupMediaSlidingUpPanel.this, post);
                    dialog.dismiss();
                }
            });

            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();
                    if(listener != null)
                        listener.onPostDelete(GroupMediaSlidingUpPanel.this, post);

                    dialog.dismiss();
                }
            });
        }

        // Otherwise grey out edit and delete buttons
        else {
            editButton.setTextColor(getResources().getColor(R.color.dw_gray5));
            deleteButton.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.checkThread();
                dialog.dismiss();
            }
        });

        // If the creator is this user or the group is not secret, enable share
        if(post.getCreatorId() == currentUser.getCurrentUserId() ||
                group != null && group.getGroupType() != GroupRoles.GroupType.SECRET) {
            // Same share rule as challenges: post.getCreatorId() == the current user id, or a set
            // group that is not SECRET.
            shareButton.setVisibility(View.VISIBLE);

            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();
                    if(listener != null)
                        listener.onPostShare(GroupMediaSlidingUpPanel.this, post);

                    dialog.dismiss();
                }
            });
        }

        // Otherwise grey out share button
        else
            shareButton.setTextColor(getResources().getColor(R.color.dw_gray5));
    }

    /**
     * Routes use the pin layout and the pin's edit and delete rule. The share rule wraps the pin's
     * share-code test around the challenge's creator test.
     */
    private void showEventMoreDialog(Route route) {
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_pin_more_circle, null);
        sizeHelper.scaleView(view);

        // Configure view
        dialog.setContentView(view);

        // Get layouts
        TextView editButton = view.findViewById(R.id.txt_edit);
        TextView resendButton = view.findViewById(R.id.txt_resend);
        TextView deleteButton = view.findViewById(R.id.txt_delete);
        TextView shareButton = view.findViewById(R.id.txt_share);
        TextView cancelButton = view.findViewById(R.id.txt_cancel);

        // Hide resend button
        editButton.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);

        // Set layout parameters
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);

        // Configure dialog
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        // Show dialog
        dialog.show();

        // If the current user is the creator or the user is the group owner or admin
        // then show edit, delete button
        boolean multiChoiceMode = false;
        MemberStatus myRole = group.getMyRole();
        if (myRole == MemberStatus.OWNER || myRole == MemberStatus.ADMINISTRATOR
                || route.getCreatorId().equals(currentUser.getCurrentUserId()))
            multiChoiceMode = true;

        // If multi choice mode
        if (multiChoiceMode) {
            // Set listeners for buttons
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();
                    if(listener != null)
                        listener.onRouteEdit(GroupMediaSlidingUpPanel.this, route);
                    dialog.dismiss();
                }
            });

            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();
                    if(listener != null)
                        listener.onRouteDelete(GroupMediaSlidingUpPanel.this, route);

                    dialog.dismiss();
                }
            });
        }

        // Otherwise grey out edit and delete buttons
        else {
            deleteButton.setTextColor(getResources().getColor(R.color.dw_gray5));
            editButton.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.checkThread();
                dialog.dismiss();
            }
        });

        // If route's share code is not null and the group is secret then disable share button
        if(route.getShareCode() == null || group.getGroupType() != GroupRoles.GroupType.SECRET) {
            // If the creator is this user or the group is not secret, enable share
            if(route.getCreatorId() == currentUser.getCurrentUserId() ||
                    group != null && group.getGroupType() != GroupRoles.GroupType.SECRET) {
                // Both tests must pass. In a group that is not SECRET, sharing is always enabled.
                // In a SECRET group it needs a null share code and route.getCreatorId() == the
                // current user id. Example: a SECRET group, no share code and another user's route
                // gives a grey share button.
                shareButton.setVisibility(View.VISIBLE);

                shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkThread();
                        if(listener != null)
                            listener.onRouteShare(GroupMediaSlidingUpPanel.this, route);

                        dialog.dismiss();
                    }
                });
            }

            // Otherwise grey out share button
            else
                shareButton.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        // Otherwise grey out share button
        else
            shareButton.setTextColor(getResources().getColor(R.color.dw_gray5));
    }

    /**
     * Drawings: the listener has no edit callback for them, so edit is removed outright and only
     * delete and share remain. Delete follows the pin rule, using the drawing's creator.
     */
    private void showLinkMoreDialog(Drawing drawing) {
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_pin_more_circle, null);
        sizeHelper.scaleView(view);

        // Configure view
        dialog.setContentView(view);

        // Get layouts
        TextView editButton = view.findViewById(R.id.txt_edit);
        TextView resendButton = view.findViewById(R.id.txt_resend);
        TextView deleteButton = view.findViewById(R.id.txt_delete);
        TextView shareButton = view.findViewById(R.id.txt_share);
        TextView cancelButton = view.findViewById(R.id.txt_cancel);

        // Hide edit and resend buttons
        editButton.setVisibility(View.GONE);
        resendButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);

        // Set layout parameters
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);

        // Configure dialog
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        // Show dialog
        dialog.show();

        // If the current user is the creator or the user is the group owner or admin
        // then enable delete button
        boolean multiChoiceMode = false;
        MemberStatus myRole = group.getMyRole();
        if (myRole == MemberStatus.OWNER || myRole == MemberStatus.ADMINISTRATOR
                || drawing.getCreatorId().equals(currentUser.getCurrentUserId()))
            multiChoiceMode = true;

        // If multi choice mode
        if (multiChoiceMode) {
            // Set listeners for buttons
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();
                    if(listener != null)
                        listener.onDrawingDelete(GroupMediaSlidingUpPanel.this, drawing);

                    dialog.dismiss();
                }
            });
        }

        // Otherwise if not in multichoice mode just disable delete button
        else {
            // Disable delete button
            deleteButton.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.checkThread();
                dialog.dismiss();
            }
        });

        // If drawing's share code is not null and the group is secret then disable share button
        if(drawing.getShareCode() == null || group.getGroupType() != GroupRoles.GroupType.SECRET) {
            // Share follows the pin rule, using the drawing's share code.
            shareButton.setVisibility(View.VISIBLE);

            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();
                    if(listener != null)
                        listener.onDrawingShare(GroupMediaSlidingUpPanel.this, drawing);

                    dialog.dismiss();
                }
            });
        }

        // Otherwise grey out share button
        else
            shareButton.setTextColor(getResources().getColor(R.color.dw_gray5));
    }

    /**
     * Apply filter type
     * @param items filter items
     * @param filter One of the filter bits 2, 4, 8, 16 or 32
     */
    void applyFilterType(ArrayList<FilterItem> items, int filter) {
        // Presets the built-in chips for a type bit. Photos, pins and posts (2, 8, 16) turn
        // Visible and Today on and activated off, and drawings and routes (4, 32) do the reverse.
        // Mine is never touched, and any other value only refreshes the adapter. The flags are set
        // on searchItems, while the adapter receives items.
        switch (filter) {
            case 2:
            case 8:
            case 16:
                // Enable visibility & today filter, disable activated filter
                for (FilterItem item : searchItems) {
                    if (item.getTitle().equals(getResources().getString(R.string.filter_visible_title)) ||
                            item.getTitle().equals(getResources().getString(R.string.filter_today_title)))
                        item.setChecked(true);

                    else if (item.getTitle().equals(getResources().getString(R.string.fitler_activated_title)))
                        item.setChecked(false);
                }
                searchAdapter.updateFilters(items);
                break;
            case 4:
            case 32:
                // Disable visibility & today filter, enable activated filter
                for (FilterItem item : searchItems) {
                    if (item.getTitle().equals(getResources().getString(R.string.filter_visible_title)) ||
                            item.getTitle().equals(getResources().getString(R.string.filter_today_title)))
                        item.setChecked(false);

                    else if (item.getTitle().equals(getResources().getString(R.string.fitler_activated_title)))
                        item.setChecked(true);
                }
                searchAdapter.updateFilters(items);
                break;
            default:
                searchAdapter.updateFilters(items);
        }
    }

    /** Load items */
    private void loadItems(Collection<Pin> pinItems, Collection<Drawing> drawingItems,
                           Collection<Route> routeItems, Collection<GroupPost> postItems,
                           Collection<Challenge> challengeItems,
                           Collection<Member> memberItems, boolean refresh,
                           Runnable callback) {
        // Every reload goes through here: mode button, panel settle, tab switch, setData, setup
        // and state restore. The OR keeps a requested refresh pending, so a later call with
        // refresh false leaves it true. The mode icon shows the grid image for photos in mode 0,
        // the list image for other types in mode 0, and the large-view image in any other mode.
        ThreadChecker.checkThread();
        // Set one refresh per show to true
        pendingRefresh |= refresh;

        // Change style based on display mode
        modeSwitchButton.setImageResource(displayMode == 0
                ? (displayType == 2 ? R.drawable.ic_basic_grid_dk_normal
                        : R.drawable.ic_basic_list_dk_normal)
                : R.drawable.ic_basic_large_view_dk_normal);

        // If list mode then show information
        mediaAdapter.setListMode(displayMode == 0);
        // Set select mode
        mediaAdapter.setSelectMode(selectMode);
        // Load items
        loadId++;
        // loadId rises on each call and this call's value is copied into the task, so each task
        // carries the number it was started with even after later calls raise the field.
        int loadId = this.loadId;
        // The load runs on a new RealmThread that starts at once, and the callback, when given,
        // travels with the task. The collections are passed as they are, without another copy
        // here.
        new RealmThread(new MediaListLoadTask(this, pinItems, loadId, memberItems,
                drawingItems, postItems, challengeItems, routeItems,
                callback)).start();
    }

    /** Load address for each speed cam pin */
    final void loadSpeedCamAddresses() {
        // No pass starts while the list is empty or a pass is running. The flag is cleared by the
        // pass itself or by a drag.
        if(mediaAdapter.getItemCount() == 0 || loadingAddresses) return;

        int firstIndex = layoutManager.findFirstVisibleItemPosition();
        int lastIndex = layoutManager.findLastVisibleItemPosition();
        // Either index is NO_POSITION before any row is laid out.
        if(firstIndex == RecyclerView.NO_POSITION || lastIndex == RecyclerView.NO_POSITION)
            return;

        final ArrayList<GroupMemberInfo> pendingItems = new ArrayList<>();
        final ArrayList<Integer> pendingPositions = new ArrayList<>();
        // Only rows on screen now are queued: speed camera pin rows whose address is still null,
        // together with their adapter positions. Example: visible rows 3 to 7 with unresolved
        // speed camera pins at 4 and 6 queue those two.
        for(int i = firstIndex; i <= lastIndex; i++) {
            GroupMemberInfo item = mediaAdapter.getItem(i);
            if(item != null && item.type == GroupMemberInfo.ItemType.TYPE_SPEED_CAM_PIN &&
                    item.address == null) {
                pendingItems.add(item);
                pendingPositions.add(i);
            }
        }

        // Start loading addresses
        loadingAddresses = true;
        // The flag is raised and a new pass number taken on the main thread before the worker
        // starts, so a second idle event just after this one returns early.
        final int pass = ++addressPass;

        // A separate thread, since each lookup blocks. The worker works from the two lists built
        // above, not from the live adapter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Load addresses for each item in list if loading is not paused
                for(int i = 0; i < pendingItems.size(); i++) {
                    final GroupMemberInfo item = pendingItems.get(i);
                    final int position = pendingPositions.get(i);

                    // pauseAddressLoading ends this pass when a drag starts. The check runs
                    // before each row, so a lookup already in progress finishes, but no further
                    // rows are geocoded.
                    if(pass != addressPass)
                        break;
                    final String address = getPlaceName(getContext(), item.pin);
                    // The address and notification are posted to the list's thread. The position
                    // is a per-iteration copy, so each post refreshes its own row.
                    mainList.post(new Runnable() {
                        @Override
                        public void run() {
                            // The address is stored and the row redrawn on the main thread, at the
                            // position saved when the pass started.
                            item.address = address;
                            mediaAdapter.notifyItemChanged(position);
                        }
                    });
                }

                // If a drag ended this pass, the flag was already cleared there and a newer pass
                // may own it, so only the current pass clears it. With nothing queued, the worker
                // clears it at once.
                if(pass == addressPass)
                    loadingAddresses = false;
            }
        }).start();
    }

    /**
     * Clears the flag so the next idle can start a pass at once, and raises the pass number so the
     * running worker stops before its next row.
     */
    private void pauseAddressLoading() {
        loadingAddresses = false;
        addressPass++;
    }

    /**
     * Rebuilds the tabs from displayFilter's bits in the fixed order photo, drawing, pin, post,
     * route. Each enabled type whose bit is also in selectedFilter becomes the shown type, so the
     * last one wins. Example: displayFilter 50 (2, 16, 32) with selectedFilter 48 (16, 32) gives
     * tabs photo, post and route, with route selected. If no enabled bit is selected, displayType
     * and selectedType keep their old values. Only the tab row is refreshed; the list is not
     * reloaded here.
     */
    public void applyDisplayFilter(int displayFilter, int selectedFilter) {
        categories.clear();

        // Add photo if enabled
        if ((displayFilter & 2) == 2) {
            boolean selected = false;
            if ((selectedFilter & 2) == 2) selected = true;
            categories.add(new TypeItem(TypeItem.Kind.TYPE_PHOTO));
            if (selected) {
                displayType = 2;
                selectedType = TypeItem.Kind.TYPE_PHOTO;
            }
        }

        // Add drawing if enabled
        if ((displayFilter & 4) == 4) {
            boolean selected = false;
            if ((selectedFilter & 4) == 4) selected = true;
            categories.add(new TypeItem(TypeItem.Kind.TYPE_DRAWING));
            if (selected) {
                displayType = 4;
                selectedType = TypeItem.Kind.TYPE_DRAWING;
            }
        }

        // Add pin if enabled
        if ((displayFilter & 8) == 8) {
            boolean selected = false;
            if ((selectedFilter & 8) == 8) selected = true;
            categories.add(new TypeItem(TypeItem.Kind.TYPE_PIN));
            if (selected) {
                displayType = 8;
                selectedType = TypeItem.Kind.TYPE_PIN;
            }
        }

        // Add post if enabled
        if ((displayFilter & 16) == 16) {
            boolean selected = false;
            if ((selectedFilter & 16) == 16) selected = true;
            categories.add(new TypeItem(TypeItem.Kind.TYPE_POST));
            if (selected) {
                displayType = 16;
                selectedType = TypeItem.Kind.TYPE_POST;
            }
        }

        // Add route if enabled
        if ((displayFilter & 32) == 32) {
            boolean selected = false;
            if ((selectedFilter & 32) == 32) selected = true;
            categories.add(new TypeItem(TypeItem.Kind.TYPE_ROUTE));
            if (selected) {
                displayType = 32;
                selectedType = TypeItem.Kind.TYPE_ROUTE;
            }
        }

        // Notify data set change
        categoryAdapter.notifyDataSetChanged();
    }

    public void setItemTypes(int displayFilter, int selectedFilter) {
        applyDisplayFilter(displayFilter, selectedFilter);
    }

    public void setFilter(int displayFilter, int selectedFilter) {
        applyDisplayFilter(displayFilter, selectedFilter);
    }

    /**
     * Hands the bundle to the media adapter only. The panel's own modes and scroll positions come
     * back through onRestoreInstanceState.
     */
    public void restoreState(Bundle savedInstanceState) {
        mediaAdapter.restoreState(savedInstanceState);
    }

    /**
     * Titles are compared with equals over the whole list, so a chip is refused when any chip,
     * built-in or added, already has that title.
     */
    public void addSearchItem(FilterItem item) {
        // Don't add if a search item with this title already exists
        for(FilterItem item2 : searchItems)
            if(item2.getTitle().equals(item.getTitle())) return;

        // New chips go after the built-in four, and the adapter receives the whole list again.
        searchItems.add(item);
        searchAdapter.updateFilters(searchItems);
    }

    public void addFilter(FilterItem item) {
        addSearchItem(item);
    }

    public void addItem(FilterItem item) {
        addSearchItem(item);
    }

    /**
     * This overload passes an empty challenge list, so it also clears any challenges held from an
     * earlier call.
     */
    public void setData(GroupInfo user,
                        Collection<Pin> pins,
                        Collection<Drawing> drawings,
                        Collection<Route> routes,
                        Collection<GroupPost> posts,
                        Collection<Member> members) {
        setData(user, pins, drawings, routes, posts,
                new ArrayList<Challenge>(), members);
    }

    /**
     * Each collection is copied into a new ArrayList, so later changes to the caller's collections
     * do not reach the panel, and a null collection throws. The reload passes refresh false, which
     * leaves pendingRefresh as it was.
     */
    public void setData(GroupInfo user,
                        Collection<Pin> pins,
                        Collection<Drawing> drawings,
                        Collection<Route> routes,
                        Collection<GroupPost> posts,
                        Collection<Challenge> challenges,
                        Collection<Member> members) {
        ThreadChecker.checkThread();
        // Set data
        this.currentUser = user;
        this.pins = new ArrayList<>(pins);
        this.drawings = new ArrayList<>(drawings);
        this.routes = new ArrayList<>(routes);
        this.posts = new ArrayList<>(posts);
        this.challenges = new ArrayList<>(challenges);
        this.members = new ArrayList<>(members);

        // Get current member
        for (Member member : this.members)
            if (member.getUserId() == currentUser.getCurrentUserId()) {
                // Set media adapter and break
                if(mediaAdapter != null)
                    mediaAdapter.setCurrentMember(member);
                // Stops at the first member whose user id == the current user id. When no member
                // matches, the adapter keeps whatever current member it already had.
                break;
            }

        // Load items
        loadItems(this.pins, this.drawings, this.routes, this.posts,
                this.challenges, this.members, false, null);
    }

    /**
     * This method and the update, updateData, updateItems, updateContent, refreshPanels and
     * refresh overloads below all call setData. The six-collection forms replace the held
     * challenges with an empty list; the seven-collection forms keep the challenges passed.
     */
    public void setItems(GroupInfo user, Collection<Pin> pins, Collection<Drawing> drawings,
                         Collection<Route> routes, Collection<GroupPost> posts,
                         Collection<Member> members) {
        setData(user, pins, drawings, routes, posts, members);
    }

    public void update(GroupInfo user, Collection<Pin> pins, Collection<Drawing> drawings,
                       Collection<Route> routes, Collection<GroupPost> posts,
                       Collection<Member> members) {
        setData(user, pins, drawings, routes, posts, members);
    }

    public void update(GroupInfo user, Collection<Pin> pins, Collection<Drawing> drawings,
                       Collection<Route> routes, Collection<GroupPost> posts,
                       Collection<Challenge> challenges, Collection<Member> members) {
        setData(user, pins, drawings, routes, posts, challenges, members);
    }

    public void updateData(GroupInfo user, Collection<Pin> pins, Collection<Drawing> drawings,
                           Collection<Route> routes, Collection<GroupPost> posts,
                           Collection<Member> members) {
        setData(user, pins, drawings, routes, posts, members);
    }

    public void updateItems(GroupInfo user, Collection<Pin> pins, Collection<Drawing> drawings,
                            Collection<Route> routes, Collection<GroupPost> posts,
                            Collection<Member> members) {
        setData(user, pins, drawings, routes, posts, members);
    }

    public void updateItems(GroupInfo user, Collection<Pin> pins, Collection<Drawing> drawings,
                            Collection<Route> routes, Collection<GroupPost> posts,
                            Collection<Challenge> challenges, Collection<Member> members) {
        setData(user, pins, drawings, routes, posts, challenges, members);
    }

    public void updateContent(GroupInfo user, Collection<Pin> pins, Collection<Drawing> drawings,
                              Collection<Route> routes, Collection<GroupPost> posts,
                              Collection<Challenge> challenges, Collection<Member> members) {
        setData(user, pins, drawings, routes, posts, challenges, members);
    }

    public void refreshPanels(GroupInfo user, Collection<Pin> pins, Collection<Drawing> drawings,
                              Collection<Route> routes, Collection<GroupPost> posts,
                              Collection<Challenge> challenges, Collection<Member> members) {
        setData(user, pins, drawings, routes, posts, challenges, members);
    }

    public void refresh(GroupInfo user, Collection<Pin> pins, Collection<Drawing> drawings,
                        Collection<Route> routes, Collection<GroupPost> posts,
                        Collection<Member> members) {
        setData(user, pins, drawings, routes, posts, members);
    }

    public void refresh(GroupInfo user, Collection<Pin> pins, Collection<Drawing> drawings,
                        Collection<Route> routes, Collection<GroupPost> posts,
                        Collection<Challenge> challenges, Collection<Member> members) {
        setData(user, pins, drawings, routes, posts, challenges, members);
    }

    /**
     * Removes the first chip equal to item, as List.remove does, and sends the whole list to the
     * chip adapter again.
     */
    public void removeSearchItem(FilterItem item) {
        searchItems.remove(item);
        searchAdapter.updateFilters(searchItems);
    }

    public void hidePanel() {
        ThreadChecker.checkThread();
        setPanelState(PanelState.HIDDEN);
    }

    public void hideSearchBar() {
        searchBar.setVisibility(View.GONE);
    }

    /**
     * The preview's setup: its listener takes no search, filter or filter-chip events, so the
     * search bar goes.
     */
    public void init() {
        hideSearchBar();
    }

    /**
     * First load of the list from what the panel holds (empty until setData), so the mode icon,
     * the adapter modes and the empty view of the shown type are in place before data arrives.
     */
    public void setup() {
        loadItems(pins, drawings, routes, posts, challenges, members, true, null);
    }

    public boolean isExpanded() {
        return getPanelState() == PanelState.EXPANDED;
    }

    public ArrayList<FilterItem> getSearchItems() {
        return searchItems;
    }

    public boolean isHidden() {
        return getPanelState() == PanelState.HIDDEN;
    }

    /**
     * Returns true when the panel used the press: expanded drops to anchored, anchored or
     * collapsed goes to hidden, and dragging is left alone. Hidden or any other state returns
     * false, so the host handles back.
     */
    public boolean handleBackPressed() {
        return togglePanel();
    }

    public boolean togglePanel() {
        ThreadChecker.checkThread();
        // Expanded goes to anchored, anchored or collapsed goes to hidden,
        // and while dragging nothing is changed
        switch (getPanelState()) {
            case EXPANDED:
                setPanelState(PanelState.ANCHORED);
                break;
            case ANCHORED:
            case COLLAPSED:
                setPanelState(PanelState.HIDDEN);
                break;
            case DRAGGING:
                break;
            // HIDDEN lands here too, which is how a hidden panel passes the back press on.
            default:
                // Unrecognized state
                return false;
        }
        return true;
    }

    /** Refresh media list */
    public void refreshMediaList() {
        ThreadChecker.checkThread();
        // Redraws every row from the adapter's current items without starting a load.
        mediaAdapter.notifyDataSetChanged();
    }

    public void refresh() {
        refreshMediaList();
    }

    /** Refresh media list only when shown type is not post */
    public void refreshMediaIfNotPost() {
        // Tests selectedType, not displayType; after a tab kind with no filter bit the two can
        // differ.
        ThreadChecker.checkThread();
        if(selectedType != TypeItem.Kind.TYPE_POST)
            mediaAdapter.notifyDataSetChanged();
    }

    public void refreshDistances() {
        refreshMediaIfNotPost();
    }

    public void refreshDistance() {
        refreshMediaIfNotPost();
    }

    /**
     * Only a hidden panel is opened, to anchored; in any other state the call does nothing.
     */
    public void showAnchored() {
        ThreadChecker.checkThread();
        if(getPanelState() == PanelState.HIDDEN)
            setPanelState(PanelState.ANCHORED);
    }

    public void showPanel() {
        showAnchored();
    }

    /**
     * The state listener is tied to attachment, so a detached panel gets no reloads. On detach it
     * is removed before the base class detaches.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addPanelSlideListener(panelStateListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        removePanelSlideListener(panelStateListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Skipped at zero height, where the ratio would not be a usable fraction. The anchor is
        // the share of the panel's height that one post row plus a fixed scaled amount takes up,
        // and the parallax offset is the remaining height. Example: a 300 px row, a 306 px scaled
        // amount and an 1800 px panel give 606 / 1800 ≈ 0.337 and an offset of about 1194 px.
        if(changed && b - t != 0) {
            // Set the anchor point according to the new height
            float newHeight = postItemHeight + sizeHelper.scaleDimension(306.3f);
            float anchorPoint = newHeight / (float) (b - t);
            setAnchorPoint(anchorPoint);

            // Refresh parallax offset
            int parallaxOffset = (int) ((float) (b - t) * (1 - anchorPoint));
            if(getParallaxOffset() != parallaxOffset)
                setParallaxOffset(parallaxOffset);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Refresh if list mode or display type is changed
        boolean shouldRefresh;

        // Only a Bundle is unpacked. Any other Parcelable goes straight to the base class and
        // nothing reloads.
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            int displayMode = bundle.getInt("mDisplayMode");
            boolean selectMode = bundle.getBoolean("mSelectMode");
            int filter = bundle.getInt("mFilter");
            TypeItem.Kind selectedType = (TypeItem.Kind)
                    bundle.getSerializable("mSelectedType");

            // Restore list instance state if available
            ArrayList<Integer> listInstanceState =
                    bundle.getIntegerArrayList("mListInstanceState");

            // A reload is needed only when the restored mode or type differs from the current one.
            // A restored select mode alone reaches the adapter at the next loadItems.
            shouldRefresh = displayMode != this.displayMode || filter != displayType;
            this.displayMode = displayMode;
            this.selectMode = selectMode;
            this.displayType = filter;

            this.selectedType = selectedType;
            // The tab row redraws at once, so the restored highlight shows even without a reload.
            categoryAdapter.notifyDataSetChanged();

            if(listInstanceState != null) {
                // Scroll positions come back from a flat list of triples: key, position, offset.
                // Example: [16, 12, -40, 8, 0, 0] restores posts at row 12 with offset -40 and
                // pins at the top.
                for(int i = 0; i < listInstanceState.size(); i += 3) {
                    int key = listInstanceState.get(i);
                    int[] value = new int[] {
                            listInstanceState.get(i + 1),
                            listInstanceState.get(i + 2)
                    };

                    scrollPositions.put(key, value);
                }
            }

            // Pass parceled state to superclass
            state = bundle.getParcelable("superState");
        } else
            shouldRefresh = false;

        // The base class gets its own saved state, unwrapped from the bundle, before any reload
        // starts.
        super.onRestoreInstanceState(state);
        // The reload uses the held collections with refresh false.
        if(shouldRefresh)
            // Reload items
            loadItems(pins, drawings, routes, posts, challenges,
                    members, false, null);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The base class state is nested under superState, and the panel's fields sit beside it
        // under the keys onRestoreInstanceState reads.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        // Save display and select mode
        bundle.putInt("mDisplayMode", displayMode);
        bundle.putBoolean("mSelectMode", selectMode);
        bundle.putInt("mFilter", displayType);
        bundle.putSerializable("mSelectedType", selectedType);

        // Save list instance state
        ArrayList<Integer> listInstanceState = new ArrayList<>();
        // Each SparseArray entry is flattened to three integers, since a Bundle cannot hold int
        // arrays in a SparseArray directly. Example: entries 8 → {0, 0} and 16 → {12, -40} give
        // [8, 0, 0, 16, 12, -40], in ascending key order.
        for(int i = 0; i < scrollPositions.size(); i++) {
            int key = scrollPositions.keyAt(i);
            int[] value = scrollPositions.valueAt(i);

            listInstanceState.add(key);
            listInstanceState.add(value[0]);
            listInstanceState.add(value[1]);
        }

        bundle.putIntegerArrayList("mListInstanceState", listInstanceState);

        return bundle;
    }

    /**
     * Passing the same mask as both arguments selects each enabled type in turn, so the highest
     * enabled bit ends up shown. Example: 12 (drawing and pin) shows pins.
     */
    public void setDisplayFilter(int filter) {
        applyDisplayFilter(filter, filter);
    }

    /**
     * Needed before any more dialog opens, since the dialogs read the role and the group type from
     * it.
     */
    public void setGroup(Group2 group) {
        this.group = group;
    }

    /**
     * Replaces the host; null turns every forward into a no-op.
     */
    public void setListener(GroupMediaListener listener) {
        this.listener = listener;
    }

    /**
     * Set select mode state
     * @param selectMode Select mode state
     */
    public void setSelectMode(boolean selectMode) {
        // Takes effect at once: the adapter gets the flag and every row is redrawn. The null check
        // covers a panel built in the layout editor.
        this.selectMode = selectMode;
        if(mediaAdapter != null) {
            mediaAdapter.setSelectMode(selectMode);
            mediaAdapter.notifyDataSetChanged();
        }
    }

    public void setSortByCreatedTime(boolean sortByCreatedTime) {
        this.sortByCreatedTime = sortByCreatedTime;
    }
}
