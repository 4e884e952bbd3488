/*
 * Shows one challenge's details in a sliding-up panel: a header with cover image and title, a tab
 * strip, and a scrollable list of sections built from the challenge's nodes, ending with member
 * comments. setChallenge stores the challenge and members and calls bindChallengeMembers, which
 * rebuilds the shared items list. refreshViews then mirrors each navigation item into a tab tagged
 * with its list position and notifies the adapter. After a successful service update the list is
 * rebuilt again and award eligibility is checked. Tab taps and list scrolling drive each other,
 * guarded by two flags. Adapter clicks go through panelCallback to dialogs, the map screen or the
 * host's PanelListener.
 */
package com.alrivel.doweing.fragment.group;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.action.dialog.PreviewDialog;
import com.alrivel.doweing.action.map.GroupChallengeMapFragment;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.AchievementCache;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.ChallengeService;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.NodeFactory;
import com.alrivel.doweing.challenge.callback.AwardCallback;
import com.alrivel.doweing.challenge.callback.BadgeSeriesResultCallback;
import com.alrivel.doweing.fragment.group.clustering.ClusterGrid;
import com.alrivel.doweing.fragment.group.item.ChallengeAdapter;
import com.alrivel.doweing.fragment.group.item.SharingItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class GroupChallengeSlidingUpPanel extends SlidingUpPanelLayout {
    private AutoScaler screenScaler;
    private RecyclerView mainRecyclerView;
    private ChallengeAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TabLayout tabLayout;
    private ImageView backImage;
    private ImageView coverImage;
    private TextView subTitleText;
    private ImageView actionBarBackImage;
    private TextView actionBarTitleText;
    private TextView intoMapText;
    private PanelListener listener;
    private Challenge challenge;
    private ImageLoaderManager imageLoader;
    /**
     * The list the adapter is built with. Rebuilds clear and refill this same instance rather than
     * assigning a new list, and each rebuild ends in refreshViews, which calls
     * notifyDataSetChanged.
     */
    private ArrayList<SharingItem> items = new ArrayList<>();
    private String title = "";
    private Certificate coverPhoto;
    /**
     * Set when a tab tap starts a smooth scroll, so the scroll listener does not reselect tabs
     * while the animation passes other sections. Only a new touch-down on the list clears it, so
     * the animation can finish first.
     */
    private boolean suppressTabSync = false;
    /**
     * Set just before the scroll listener selects a tab itself. The tab listener then skips
     * scrolling the list for that one selection and clears the flag, which stops a scroll from
     * bouncing back into another scroll.
     */
    private boolean tabSelectionPending = false;
    private Group group;
    /**
     * Shared by the bingo section's header action, which flips it and uses it for its label, and
     * by the bingo item's checker, which returns it. It is reset when the panel hides and is kept
     * across SavedState.
     */
    private boolean allExpanded = false;
    private Member userMember;
    private Collection<Member> members;
    /**
     * Every comment whose author was found among the members, paired with that member and rebuilt
     * on each bind. Unlike the list, it is not capped at ten entries. It is what CommentsDialog
     * receives.
     */
    private ArrayList<com.alrivel.doweing.fragment.group.item.CommentItem>  memberItems = new ArrayList<>();
    /**
     * Both back images use the id img_back, each inflated from its own layout, so tapping either
     * one hides the panel.
     */
    private View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_back:
                    hidePanel();
                    break;
                case R.id.txt_into_map:
                    // The cast to Long picks the map overload that takes a single mission id, here
                    // none. The list overload is the one used for collectibles.
                    GroupChallengeMapFragment.open(
                            (GroupInfo) userMember, group, challenge, (Long) null, false);
                    break;
            }
        }
    };

    /**
     * All three constructors pass straight to initViews, so the panel is configured the same way
     * whether it is created in code or inflated from XML.
     */
    public GroupChallengeSlidingUpPanel(Context context) {
        super(context);
        initViews(context);
    }

    public GroupChallengeSlidingUpPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GroupChallengeSlidingUpPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Positions the map button for the current slide offset. Above the anchor point it is
     * translated so its bottom sits one bottom margin above the panel's bottom. The distance is
     * worked out from the panel's bottom, the button's bottom and its parent's top. At or below
     * the anchor it is moved up by the share of the height above the anchor. With height 2000 and
     * anchor 0.65, that gives 2000 × (0.65 − 1) = −700 px.
     */
    private void updateAnchorOffset(float slideOffset) {

        if (slideOffset > getAnchorPoint()) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) intoMapText.getLayoutParams();
            float offset = getBottom() - params.bottomMargin - intoMapText.getBottom() - ((View) intoMapText.getParent()).getTop();
            intoMapText.setTranslationY(offset);
        } else {
            float offset = getHeight() * (getAnchorPoint() - 1);
            intoMapText.setTranslationY(offset);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(Context context) {
        // In the layout editor the image loader is never fetched, so imageLoader stays null and
        // refreshViews shows the default cover image.
        if (isInEditMode()) {
            // sample content for the layout editor preview
            title = "2020澎湖自行車跳島嘉年華";

            items.add(SharingItem.navigation(0, "集章", null));
            items.add(SharingItem.collection(new ArrayList<>()));
            items.add(SharingItem.certificate((Certificate) null));
            items.add(SharingItem.navigation(1, "活動說明", null));
            items.add(SharingItem.description("為推廣澎湖自行車活動，鼓勵車友以自行車踩踏方式體驗澎湖地方特色，凡民眾於澎湖本島四大極點：蛇頭山、北寮、漁翁島燈塔、澎湖遊客中心。集滿四大極點之數位集章，即可下載活動證明，並於澎湖遊客中心換取飛狼澎湖客製化限量頭巾乙份（數量有限，換完為止）。"));
            items.add(SharingItem.navigation(2, "活動獎勵", null));
            items.add(SharingItem.imageItems(Collections.singletonList(null), Arrays.asList("飛狼澎湖客製化限量頭巾", "住宿券")));
            items.add(SharingItem.description("凡集滿數位集章，並下載活動證明，即可於澎湖遊客中心換取飛狼澎湖客製化限量頭巾乙份（數量有限，換完為止）。\n" +
                    "此外，亦可參加粉絲團活動，不定時限量好禮，等你來抽一波，趕快揪一揪親朋好友，一起玩還可以換禮物唷～"));
            items.add(SharingItem.navigation(3, "主辦單位", null));
            items.add(SharingItem.group(null, "示範主辦機構",
                    "地址：00000示範縣範例市測試路1號\n" +
                            "電話：(00) 000-0000 傳真：(00) 000-0001\n" +
                            "服務時間：上午 8:30~12:30 下午1:00~5:00"));
            items.add(SharingItem.navigation(4, "執行單位", null));
            items.add(SharingItem.group(null, "範例執行團隊",
                    "地址：00000示範縣範例市測試路1號\n" +
                            "電話：(00) 000-0000 傳真：(00) 000-0001\n" +
                            "服務時間：上午 8:30~12:30 下午1:00~5:00"));
            items.add(SharingItem.navigation(5, "評論", null));
            items.add(SharingItem.placeholder());
        } else {
            imageLoader = ImageLoaderManager.getInstance();
        }

        // A panel height of zero leaves nothing showing when collapsed. Turning off child clipping
        // keeps translated children, such as the map button, from being cut off at their parent's
        // bounds.
        setPanelHeight(0);
        setShadowHeight(0);
        setOverlayed(true);
        setSlidingOverCollapse(true);
        setClipChildren(false);

        // The slide callback keeps the map button in step with every drag frame. Once the panel is
        // hidden, scroll position, selected tab and bingo expansion are reset, so the next showing
        // starts at the top.
        addPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                updateAnchorOffset(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                if (newState == PanelState.HIDDEN) {
                    mainRecyclerView.scrollToPosition(0);
                    TabLayout.Tab tabAt = tabLayout.getTabAt(0);
                    // Selecting tab 0 can fire onTabSelected. That handler scrolls only if the tab
                    // has been laid out, and the list has already jumped to position 0 anyway.
                    if (tabAt != null) tabAt.select();
                    allExpanded = false;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // The header, the main content and the action bar are inflated with attachToRoot false and
        // then added as children in this order. Their lookups run against each subtree, so the two
        // img_back and two txt_title ids do not collide.
        View subView = LayoutInflater.from(context).inflate(R.layout.view_challenge_panel_sub_view, this, false);
        backImage = subView.findViewById(R.id.img_back);
        coverImage = subView.findViewById(R.id.img_cover);
        subTitleText = subView.findViewById(R.id.txt_title);
        addView(subView);

        View mainView = LayoutInflater.from(context).inflate(R.layout.view_challenge_panel_main_view, this, false);
        tabLayout = mainView.findViewById(R.id.tab_navigation);
        mainRecyclerView = mainView.findViewById(R.id.rv_main);
        intoMapText = mainView.findViewById(R.id.txt_into_map);
        addView(mainView);

        // Registering the list as the scrollable view lets a drag pass between moving the panel
        // and scrolling the list.
        setScrollableView(mainRecyclerView);

        View actionBarView = LayoutInflater.from(context).inflate(R.layout.view_challenge_panel_action_bar, this, false);
        actionBarBackImage = actionBarView.findViewById(R.id.img_back);
        actionBarTitleText = actionBarView.findViewById(R.id.txt_title);
        addView(actionBarView);

        // The scaler runs once all three children are added, so all of them are scaled. Tab text
        // views made later in refreshViews are scaled one by one. The indicator height below also
        // goes through the same scaler.
        screenScaler = new AutoScaler(context, 1080, 1920, 0);
        screenScaler.scaleView(this);

        backImage.setOnClickListener(clickHandler);
        actionBarBackImage.setOnClickListener(clickHandler);
        intoMapText.setOnClickListener(clickHandler);

        tabLayout.setTabIndicatorFullWidth(false);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setSelectedTabIndicatorHeight(screenScaler.scaleDimension(2.9f));
        // A tab's tag is the list position of its navigation item, set in refreshViews. The list
        // scrolls only for a selection the scroll listener did not cause, and only once the tab
        // has a width. A tab with no width has not been laid out yet, as when addTab auto-selects
        // the first tab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = (int) tab.getTag();
                if (!tabSelectionPending && tab.view.getWidth() != 0) {
                    suppressTabSync = true;
                    mainRecyclerView.smoothScrollToPosition(position);
                }
                tabSelectionPending = false;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Reselecting runs the same logic as selecting, so tapping the current tab scrolls the
            // list back to the start of its section.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int position = (int) tab.getTag();
                if (!tabSelectionPending && tab.view.getWidth() != 0) {
                    suppressTabSync = true;
                    mainRecyclerView.smoothScrollToPosition(position);
                }
                tabSelectionPending = false;
            }
        });

        // The custom smooth scroller snaps to start, so a section header lands at the top of the
        // list. The default would stop as soon as the item is just visible.
        layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller linearSmoothScroller =
                        new LinearSmoothScroller(recyclerView.getContext()) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return SNAP_TO_START;
                            }
                        };

                linearSmoothScroller.setTargetPosition(position);
                startSmoothScroll(linearSmoothScroller);
            }
        };

        mainRecyclerView.setLayoutManager(layoutManager);

        adapter = new ChallengeAdapter(items, panelCallback);

        // Maps the scroll position to a tab. The walk back from the first visible item stops at
        // the first navigation item it reaches. That item's labelRes is compared with the selected
        // tab position, so it is used as the tab index. If the list is empty, the position is −1
        // and the loop never runs. If no navigation item lies above, no tab changes.
        mainRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (suppressTabSync) return;

                // select the tab of the nearest section header above the first visible item
                int pos = layoutManager.findFirstVisibleItemPosition();
                while (pos >= 0) {
                    SharingItem item = items.get(pos);
                    if (!(item instanceof SharingItem.NavigationItem)) {
                        pos--;
                        continue;
                    }
                    SharingItem.NavigationItem nav = (SharingItem.NavigationItem) item;
                    if (nav.labelRes != tabLayout.getSelectedTabPosition()) {
                        TabLayout.Tab tab = tabLayout.getTabAt(nav.labelRes);
                        if (tab != null) {
                            tabSelectionPending = true;
                            tab.select();
                        }
                    }
                    break;
                }
            }
        });

        // A touch-down hands control back to the scroll listener so that user scrolling updates
        // the tabs again. Returning false lets the list still take the touch and scroll.
        mainRecyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    suppressTabSync = false;
                }

                return false;
            }
        });

        // The expanded-state offset depends on the button's bottom edge. It is therefore
        // recomputed whenever the button's height changes, since top − bottom is minus its height.
        intoMapText.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (top - bottom != oldTop - oldBottom) {
                    updateAnchorOffset(getSlideOffset());
                }
            }
        });

        // Runs even with an empty list, so tabs, title and cover start out consistent. In edit
        // mode this turns the sample items into tabs.
        refreshViews();
    }

    /**
     * Routes every adapter event. Challenge, group and userMember are read at click time, so
     * clicks use the latest values set on the panel.
     */
    private ChallengeAdapter.ChallengeListener panelCallback = new ChallengeAdapter.ChallengeListener() {
        @Override
        public void onGroupClick(CommentItem commentItem) {
            showMemberMenu(commentItem);
        }

        @Override
        public void onPhotoClick(Certificate photo) {
            // hasCompleted stays true only when every mission has a start time; an empty mission
            // list also counts as completed. Only in that case is the member's name passed to the
            // certificate dialog, otherwise null.
            boolean hasCompleted = true;
            for (MissionProxy missionProxy: challenge.getMissions()) {
                if (missionProxy.getStartTime() == null) {
                    hasCompleted = false;
                    break;
                }
            }
            Dialog dialog = new CertificateDialog(
                    getContext(), photo, hasCompleted ? userMember.getName() : null);
            dialog.show();
        }

        @Override
        public void onMoreCommentsClick() {
            // The dialog gets the full memberItems list, not only the ten shown. Dismissing it
            // rebinds from the stored challenge and members, so the panel's list is rebuilt from
            // their current state.
            final Dialog dialog = new CommentsDialog(getContext(), challenge, memberItems);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    bindChallengeMembers(challenge, members);
                }
            });
            dialog.show();
        }

        @Override
        public void onCollectiblesClick(List<MissionProxy> missions) {
            // Ids keep the mission order. The list is sized to the mission count up front.
            ArrayList<Long> missionIds = new ArrayList<>(missions.size());
            for (MissionProxy m: missions)
                missionIds.add(m.getId());
            GroupChallengeMapFragment.open(userMember, group, challenge, missionIds, false);
        }

        @Override
        public void onAchievementsClick(List<AchievementCache> achievements) {
            Dialog dialog = new AchievementsDialog(getContext(),
                    challenge.getMissionGrid(), challenge, achievements);
            dialog.show();
        }

        @Override
        public void onCollectibleClick(MissionProxy mission) {
            GroupChallengeMapFragment.open(userMember, group, challenge, Long.valueOf(mission.getId()), false);
        }

        @Override
        public void onPhotoItemClick(Certificate[] photos, Certificate photo) {
            PreviewDialog dialog = new PreviewDialog(getContext(), photos, photo);
            dialog.show();
        }

        @Override
        public boolean onSendComment(String s) {
            // Returns the listener's answer. With no listener set it returns false.
            if (listener != null && listener.onKeywordSubmit(GroupChallengeSlidingUpPanel.this, challenge, s))
                return true;
            else
                return false;
        }
    };

    /**
     * Grants achievements the user now qualifies for, unless the challenge has expired; a null
     * expiry never expires. Achievements that already have a reward id are skipped. An achievement
     * qualifies when any of its non-null thresholds is met by the mission grid's counts. Example:
     * bingoCount 2 with 3 selected clusters qualifies even if missionCompletedCount 10 is unmet.
     * An achievement with all three thresholds null never qualifies.
     */
    private void addAwardsIfEligible(Challenge newChallenge) {
        long now = System.currentTimeMillis();
        if (newChallenge.getExpiredAt() != null && newChallenge.getExpiredAt() < now)
            return;

        // The grid is read once and reused for every achievement's counts.
        ClusterGrid clusterGrid = newChallenge.getMissionGrid();
        for (AchievementCache a: newChallenge.getAchievements()) {
            if (a.getRewardId() != null)
                continue;

            // an achievement is granted once any of its set requirements is met
            boolean bypassed = true;

            Integer requiredValue = a.getMissionGroupCompletedCount();
            if (requiredValue != null && clusterGrid.countSelectedNodes() >= requiredValue)
                bypassed = false;

            requiredValue = a.getMissionCompletedCount();
            if (requiredValue != null && clusterGrid.countSelectedItems() >= requiredValue)
                bypassed = false;

            requiredValue = a.getBingoCount();
            if (requiredValue != null && clusterGrid.countSelectedClusters() >= requiredValue)
                bypassed = false;

            if (bypassed)
                continue;

            grantAward(newChallenge, a);
        }
    }

    /**
     * Sends the claim to the service. The callback takes no action, so the panel is not rebound
     * from this call.
     */
    private void grantAward(Challenge newChallenge, AchievementCache a) {
        ChallengeService.receiveChallengeAchievement(newChallenge, a,
                new AwardCallback<Challenge, AchievementCache>() {
                    @Override
                    public void onResult(ApiError error, Challenge reward, AchievementCache cache) {

                    }
                });
    }

    /**
     * Reuses a shared bottom-sheet menu layout, showing only the delete and cancel rows. The width
     * is set after setContentView, which attaches the view and gives it layout params to edit, so
     * the sheet spans the full screen width.
     */
    private void showMemberMenu(CommentItem commentItem) {
        Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin_more_circle, null);
        screenScaler.scaleView(view);
        dialog.setContentView(view);
        TextView txtEdit = view.findViewById(R.id.txt_edit);
        TextView txtResend = view.findViewById(R.id.txt_resend);
        TextView txtDelete = view.findViewById(R.id.txt_delete);
        TextView txtCancel = view.findViewById(R.id.txt_cancel);
        TextView txtShare = view.findViewById(R.id.txt_share);

        txtEdit.setVisibility(View.GONE);
        txtResend.setVisibility(View.GONE);
        txtShare.setVisibility(View.GONE);
        txtDelete.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();

        // A comment that cannot be deleted still shows the delete row, greyed out and with no
        // click listener, so tapping it does nothing. The menu stays open until cancel or an
        // outside tap.
        if (commentItem.isDeletable())
            txtDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.assertMainThread();
                    dialog.dismiss();
                    if (listener != null)
                        listener.onMenuAction(GroupChallengeSlidingUpPanel.this, challenge, commentItem);
                }
            });
        else
            txtDelete.setTextColor(getResources().getColor(R.color.dw_gray5));

        txtCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                dialog.dismiss();
            }
        });
    }

    /**
     * Pushes the current title, cover and items into the views. The default cover is used when
     * there is no cover photo, no image loader, or displayItem returns false. Tabs are reused by
     * index, and new ones are created only past the current count. Example: items [nav,
     * collection, nav, description, nav, comment] give three tabs tagged 0, 2 and 4.
     */
    private void refreshViews() {
        subTitleText.setText(title);
        actionBarTitleText.setText(title);

        if (coverPhoto == null
                || imageLoader == null
                || !imageLoader.displayItem(coverPhoto, coverImage))
            coverImage.setImageResource(R.drawable.default_image_background);

        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            SharingItem item = items.get(i);
            if (!(item instanceof SharingItem.NavigationItem))
                continue;

            String label = ((SharingItem.NavigationItem) item).label;
            TabLayout.Tab tab = tabLayout.getTabAt(count++);
            if (tab == null) {
                TextView textView = new TextView(getContext());
                textView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setTextColor(getResources().getColorStateList(R.color.text_selected_primary_gray4));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.dw_subhead));
                textView.setText(label);
                screenScaler.scaleView(textView);
                TabLayout.Tab newTab = tabLayout.newTab();
                newTab.setCustomView(textView);
                newTab.setTag(i);
                tabLayout.addTab(newTab);
                continue;
            }

            tab.setTag(i);
            TextView customView = (TextView) tab.getCustomView();
            // The text is set only when the label differs, so unchanged tabs are not invalidated
            // again.
            if (customView != null && !Objects.equals(customView.getText().toString(), label))
                customView.setText(label);
        }

        // Removing at index count over and over drops every extra tab left from a longer earlier
        // list.
        while (tabLayout.getTabCount() > count)
            tabLayout.removeTabAt(count);

        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds items from the challenge's nodes. Most node types add a navigation item followed by
     * one content item; query nodes add images and then a description. Nodes of any other type add
     * nothing and do not advance navCount, which keeps tab indexes contiguous. A comments section
     * always closes the list. A null challenge leaves everything as it was.
     */
    public void bindChallengeMembers(Challenge newChallenge, Collection<Member> m) {
        if (newChallenge == null) return;

        title = newChallenge.getTitle();
        coverPhoto = (Certificate) newChallenge.getImage();

        memberItems.clear();

        items.clear();
        int navCount = 0;
        for (NodeFactory node: newChallenge.getNodes()) {
            if (node instanceof NodeFactory.GroupNode) {
                NodeFactory.GroupNode groupNode = (NodeFactory.GroupNode) node;
                items.add(SharingItem.navigation(navCount++, groupNode.name, null));
                items.add(SharingItem.collection(groupNode.options));
                continue;
            }

            if (node instanceof NodeFactory.NameNode) {
                NodeFactory.NameNode nameNode = (NodeFactory.NameNode) node;
                // This header's action shows a label that depends on allExpanded and flips the
                // flag on bind. The bingo item's checker reads the same flag, so one
                // notifyDataSetChanged updates both the label and the grid.
                items.add(SharingItem.navigation(navCount++, nameNode.name, new SharingItem.NavigationItem.NavigationAction() {
                    @Override
                    public String getLabel() {
                        return allExpanded ? "全部收合" : "所有集章";
                    }

                    @Override
                    public void bindView(View view, SharingItem.NavigationItem item) {
                        allExpanded = !allExpanded;
                        adapter.notifyDataSetChanged();
                    }
                }));
                items.add(SharingItem.bingoCollection(newChallenge.getMissionGrid(), new SharingItem.BingoCollectionItem.BingoChecker() {
                    @Override
                    public boolean isComplete() {
                        return allExpanded;
                    }
                }));
                continue;
            }

            if (node instanceof NodeFactory.CallNode) {
                NodeFactory.CallNode callNode = (NodeFactory.CallNode) node;
                items.add(SharingItem.navigation(navCount++, callNode.name, null));
                items.add(SharingItem.achievements(callNode.arguments));
                continue;
            }

            if (node instanceof NodeFactory.AccessNode) {
                NodeFactory.AccessNode accessNode = (NodeFactory.AccessNode) node;
                items.add(SharingItem.navigation(navCount++, accessNode.name, null));
                items.add(SharingItem.certificate((Certificate) accessNode.operand));
                continue;
            }

            if (node instanceof NodeFactory.PairNode) {
                NodeFactory.PairNode pairNode = (NodeFactory.PairNode) node;
                items.add(SharingItem.navigation(navCount++, pairNode.name, null));
                items.add(SharingItem.description(pairNode.value));
                continue;
            }

            if (node instanceof NodeFactory.QueryNode) {
                NodeFactory.QueryNode queryNode = (NodeFactory.QueryNode) node;
                items.add(SharingItem.navigation(navCount++, queryNode.name, null));
                items.add(SharingItem.imageItems((List) queryNode.operands, queryNode.keys));
                items.add(SharingItem.description(queryNode.tag));
                continue;
            }

            if (node instanceof NodeFactory.CompoundNode) {
                NodeFactory.CompoundNode compoundNode = (NodeFactory.CompoundNode) node;
                items.add(SharingItem.navigation(navCount++, compoundNode.name, null));
                items.add(SharingItem.group((Certificate) compoundNode.operand, compoundNode.prefix, compoundNode.suffix));
                continue;
            }

            if (node instanceof NodeFactory.ChoiceNode) {
                NodeFactory.ChoiceNode optionNode = (NodeFactory.ChoiceNode) node;
                items.add(SharingItem.navigation(navCount++, optionNode.name, null));
                items.add(SharingItem.video(optionNode.values));
                continue;
            }
        }

        // navCount is not incremented again, so the comments tab is always the last one. It is
        // still added when the challenge has no nodes, and then it takes index 0.
        items.add(SharingItem.navigation(navCount,
                getContext().getString(R.string.btn_comment), null));

        ArrayList<CommentItem> comments = challenge.getCommentItems();
        // Sorts newest first by comparing o2 before o1. Long.compare avoids the overflow that
        // subtracting timestamps could cause.
        Collections.sort(comments, new Comparator<CommentItem>() {
            @Override
            public int compare(CommentItem o1, CommentItem o2) {
                return Long.compare(o2.getCreatedTime(), o1.getCreatedTime());
            }
        });

        // only the first 10 comments are listed, followed by a "more" entry
        int count = 0;
        // The add-comment entry comes right after the comments header and before any comments.
        items.add(SharingItem.addComment(userMember));
        // A comment's author is matched by user id against the members. Comments with no matching
        // member are dropped and not counted. Example: 12 matched comments put the first 10 in the
        // list, then one more-comments entry. The 11th and 12th appear only in memberItems.
        for (CommentItem c: comments) {
            SharingItem.CommentItem commentItem = null;
            for (Member member: m) {
                if (member.getUserId() != c.getAuthorId()) {
                    continue;
                }
                memberItems.add(new com.alrivel.doweing.fragment.group.item.CommentItem(member, c));
                commentItem = SharingItem.comment(member, c);
                break;
            }

            if (commentItem == null) {
                continue;
            }

            if (count < 10) {
                items.add(commentItem);
            } else if (count == 10) {
                items.add(SharingItem.moreComment());
            }
            count++;
        }
        // The placeholder is always the last item, after the comments.
        items.add(SharingItem.placeholder());

        refreshViews();
    }

    /**
     * Must run on the main thread. A null challenge or null member collection is ignored. The list
     * jumps to the top only when switching to a challenge with a different id. The panel binds
     * local data at once, then binds again when the service update succeeds. That second bind
     * reads the fields, so if setChallenge ran again in the meantime, the newer challenge is the
     * one bound.
     */
    public void setChallenge(Challenge newChallenge, Collection<Member> m) {
        ThreadChecker.assertMainThread();
        if (newChallenge == null || m == null) return;

        Challenge prevChallenge = this.challenge;
        if (prevChallenge != null && prevChallenge.getId() != newChallenge.getId())
            mainRecyclerView.scrollToPosition(0);

        challenge = newChallenge;
        members = m;
        bindChallengeMembers(challenge, members);

        // The panel is anchored only when coming out of HIDDEN. A panel already showing keeps the
        // state the user left it in.
        if (getPanelState() == PanelState.HIDDEN)
            setPanelState(PanelState.ANCHORED);

        ChallengeService.updateChallenge(newChallenge,
                new BadgeSeriesResultCallback<Challenge>() {
            @Override
            public void onResult(ApiError error, Challenge entity) {
                if (error != null) return;

                bindChallengeMembers(challenge, members);
                addAwardsIfEligible(challenge);
            }
        });
    }

    public void hidePanel() {
        ThreadChecker.assertMainThread();
        setPanelState(PanelState.HIDDEN);
    }

    public boolean isExpanded() {
        return getPanelState() == PanelState.EXPANDED;
    }

    public boolean isHidden() {
        return getPanelState() == PanelState.HIDDEN;
    }

    public Challenge getCurrentChallenge() {
        return challenge;
    }

    /**
     * Returns true when the panel handled back. When expanded, the first press scrolls to the top
     * and the next one anchors. When anchored or collapsed, it scrolls to the top and then hides.
     * A press during a drag is swallowed. When hidden it returns false, so the host handles back.
     */
    public boolean handleBack() {
        ThreadChecker.assertMainThread();

        final PanelState state = getPanelState();
        switch (state) {
            case EXPANDED:
                int pos = layoutManager.findFirstVisibleItemPosition();
                if (pos > 0) {
                    mainRecyclerView.smoothScrollToPosition(0);
                    return true;
                }
                setPanelState(PanelState.ANCHORED);
                return true;
            case ANCHORED:
            case COLLAPSED:
                pos = layoutManager.findFirstVisibleItemPosition();
                if (pos > 0) {
                    mainRecyclerView.smoothScrollToPosition(0);
                    return true;
                }
                hidePanel();
                return true;
            case DRAGGING:
                return true;
            case HIDDEN:
                return false;
        }
        return false;
    }

    /**
     * The adapter is attached only while the panel is in a window. Setting it to null on detach
     * makes the list drop the adapter and its views.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mainRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDetachedFromWindow() {
        mainRecyclerView.setAdapter(null);
        super.onDetachedFromWindow();
    }

    /**
     * Works out the anchor point from exact dimensions only. Example: 1080×1920 gives 673.9, and 1
     * − 673.9/1920 ≈ 0.649. At 1440×2560, 1440 × 673.9 / 1080 ≈ 898.5 and 1 − 898.5/2560 ≈ 0.649,
     * the same ratio. It runs before super.onMeasure so this pass uses the new anchor, and it is
     * set only when the value changed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            // the anchored panel leaves 673.9 of 1080 design pixels of width visible above it
            float currentAnchorRatio = MeasureSpec.getSize(widthMeasureSpec) * 673.9f / 1080;
            float currentAnchorPoint = 1 - currentAnchorRatio / MeasureSpec.getSize(heightMeasureSpec);
            if (getAnchorPoint() != currentAnchorPoint)
                setAnchorPoint(currentAnchorPoint);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Tabs exist here only if items were bound before the restore, so a missing tab is skipped.
     * Selecting the tab scrolls the list only if the tab has already been laid out.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            GroupChallengeSlidingUpPanel.SavedState savedState = (GroupChallengeSlidingUpPanel.SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            allExpanded = savedState.expandedAll;
            TabLayout.Tab tab = tabLayout.getTabAt(savedState.selectedTab);
            if (tab != null)
                tabLayout.selectTab(tab);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The base state is saved first and wrapped, so the superclass restores its own part from
        // getSuperState.
        Parcelable superState = super.onSaveInstanceState();

        GroupChallengeSlidingUpPanel.SavedState savedState = new GroupChallengeSlidingUpPanel.SavedState(superState);
        savedState.selectedTab = tabLayout.getSelectedTabPosition();
        savedState.expandedAll = allExpanded;
        return savedState;
    }

    /**
     * Holds the selected tab index and the bingo expansion across recreation. Fields are written
     * as an int then a byte, and the parcel constructor must read them in the same order.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new GroupChallengeSlidingUpPanel.SavedState[size];
            }
        };

        int selectedTab;
        boolean expandedAll;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            selectedTab = in.readInt();
            expandedAll = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedTab);
            out.writeByte((byte) (expandedAll ? 1 : 0));
        }
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }

    /**
     * userMember is read while binding, for the add-comment entry, and when handling clicks. It
     * should therefore be set before setChallenge.
     */
    public void setUserMember(Member m) {
        this.userMember = m;
    }

    /**
     * The host's hooks. onMenuAction fires only from the delete row of a deletable comment, after
     * the menu is dismissed. onKeywordSubmit's result is returned to the adapter from
     * onSendComment.
     */
    public interface PanelListener {
        void onMenuAction(GroupChallengeSlidingUpPanel panel, Challenge challenge, CommentItem item);
        boolean onKeywordSubmit(GroupChallengeSlidingUpPanel panel, Challenge challenge, String content);
    }
}
