package com.alrivel.doweing.fragment.group;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.ContentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.ErrorItem;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PostRepository;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SystemComment;
import com.alrivel.doweing.challenge.callback.ResultCallback;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.fragment.group.item.MemberComment;
import com.alrivel.doweing.fragment.group.item.PostItem;
import com.alrivel.doweing.fragment.group.item.PostSheetAdapter;
import com.alrivel.doweing.fragment.group.item.PostSheetAdapter.PostSheetListener;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds two children in order: the cover view added first and dragContainer added second, which is
 * registered as the drag view and carries the RecyclerView as its scrollable view.
 */
public class GroupPostSlidingUpPanel extends SlidingUpPanelLayout {
    private FNCropImageView avatarView;
    private FrameLayout collapseButton;
    private FrameLayout commentContainer;
    private FrameLayout favoriteContainer;
    private FrameLayout mapContainer;
    private FrameLayout moreButton;
    private PopupWindow actionBarPopup;
    private PopupWindow functionPopup;
    /**
     * Read only by showMoreDialog to get the user's status in the group; it must be set through
     * setGroup before that dialog opens.
     */
    private com.alrivel.doweing.challenge.Group2 group;
    private Listener listener;
    private View headerView;
    private com.alrivel.doweing.util.ImageLoaderManager imageLoader = com.alrivel.doweing.util.ImageLoaderManager.getInstance();
    /**
     * Collects every comment matched to a member while setPost builds the list, including those
     * past the tenth that are not shown, and is passed whole to PostDetailLoader when the "more"
     * row is tapped.
     */
    private ArrayList<com.alrivel.doweing.fragment.group.item.MemberComment> memberItems = new ArrayList<>();
    /**
     * Backing list shared with the adapter and with TrackingMapPlayer; index 0 always holds the
     * header item added in the constructor, which setPost keeps while replacing the rest.
     */
    private ArrayList<PostItem> items = new ArrayList<>();
    private ImageView coverImage;
    private ImageView favoriteIcon;
    private ImageView moreIcon;
    private LinearLayout infoLayout;
    private LinearLayout ratingInfoLayout;
    private PostSheetAdapter adapter;
    private TextView creationDateView;
    private TextView ownerNameView;
    private TextView ownerRegionView;
    private TextView pictureCountView;
    private TextView pinCountView;
    private TextView routeCountView;
    private TextView tagView;
    private TextView titleView;
    /**
     * Certificate of the member who owns the current post, set in bindPostInfo and handed both to
     * the adapter and to the map player opened by the play button.
     */
    private com.alrivel.doweing.challenge.Certificate avatar = null;
    private com.alrivel.doweing.challenge.GroupPost currentPost;
    /**
     * The viewing user's member record; used for the add-comment row and, in showMoreDialog, to
     * check whether the user owns the post.
     */
    private com.alrivel.doweing.challenge.Member userMember;
    private View collapseView;
    private View functionLayout;
    private Collection<com.alrivel.doweing.challenge.Member> members;
    private FrameLayout dragContainer;
    private FrameLayout playButton;
    private FrameLayout shareContainer;
    private FrameLayout topContainer;
    /**
     * Running sum of vertical scroll deltas, reset only by onBackPressed and restored from saved
     * state; onBackPressed treats a value above 10 as "scrolled away from the top".
     */
    private int scrollOffset = 0;
    private boolean actionBarVisible = false;
    /**
     * Set when the user leaves for another view from the panel, cleared when the panel collapses
     * or hides and after each save, so that only a save made while that view is open keeps the
     * list position.
     */
    private boolean dataChanged = false;
    /**
     * True once the header's function row has scrolled out of view; it decides whether
     * dismissPopups and the scroll listener show the bottom function popup.
     */
    private boolean functionVisible = false;
    /**
     * True while the comment input has focus; the scroll listener keeps the function popup hidden
     * during that time.
     */
    private boolean scrolling = false;
    /**
     * Read once from the layout's readOnly attribute (app namespace). A read-only panel, as in a
     * post preview, offers no comments, no "more" menu and no photo taps.
     */
    private boolean readOnly;
    /**
     * Constructed from the 1080 and 1920 values and applied to the cover, the header, each popup
     * and each dialog layout, so the hard-coded pixel sizes in this class pass through it.
     */
    private com.alrivel.doweing.widget.AutoScaler layoutHelper;
    /**
     * Receives callbacks from PostSheetAdapter for every row and forwards most of them to the
     * panel's Listener together with currentPost.
     */
    private PostSheetListener itemListener = new PostSheetListener() {
        /**
         * This method returns the header view shown in the list.
         * @param parent view
         * @return a view
         */
        @Override
        public View getMainLayout2(ViewGroup parent) {
            // The same header view instance is returned on every call, so its bound fields (title,
            // avatar, counts) stay valid while rows are recycled.
            return headerView;
        }

        @Override
        public void onMoreClicked() {
            // Marks the position for saving because PostDetailLoader is given the full memberItems
            // list, including comments beyond the ten shown rows.
            dataChanged = true;
            PostDetailLoader.load(currentPost, memberItems, false);
        }

        /**
         * This method responds scroll view while comment input focus change
         * @param v view
         * @param hasFocus focus or not
         */
        @Override
        public void onCommentFocusChanged(View v, boolean hasFocus) {
            // On gaining focus the function popup is closed at once; on losing it, dismissPopups
            // shows the popup again if the function row is still off screen.
            scrolling = hasFocus;
            if (hasFocus) {
                dismissFunctionPopup(false);
            } else {
                dismissPopups();
            }
        }

        /**
         * This method responds a pin is clicked.
         * @param pin a pin
         */
        @Override
        public void onPinClicked(com.alrivel.doweing.challenge.Pin pin) {
            dataChanged = true;
            if (GroupPostSlidingUpPanel.this.listener != null) {
                GroupPostSlidingUpPanel.this.listener.onPinClicked(currentPost, pin);
            }
        }

        /**
         * This method responds a pin photo is clicked.
         * @param pin a pin
         * @param medias media list
         * @param media photo in list
         */
        @Override
        public void onPinPhotoClicked(com.alrivel.doweing.challenge.Pin pin, ArrayList<GroupMedia> medias, GroupMedia media) {
            // Read-only panels ignore photo taps entirely and do not mark dataChanged.
            if (isReadOnly()) {
                return;
            }
            dataChanged = true;
            // Both popups are closed without animation before the photo viewer opens, as they
            // float above other windows.
            dismissActionBar(false);
            dismissFunctionPopup(false);
            if (GroupPostSlidingUpPanel.this.listener != null) {
                // The adapter's list is copied into an array for the Listener; an empty list gives
                // an empty array.
                GroupPostSlidingUpPanel.this.listener.onPinPhotoClicked(
                        GroupPostSlidingUpPanel.this,
                        pin,
                        medias.toArray(new com.alrivel.doweing.challenge.GroupMedia[0]),
                        media);
            }
        }

        @Override
        public void onCommentClicked(com.alrivel.doweing.challenge.CommentItem commentItem) {
            // Opens the comment menu, whose delete entry works only when the comment reports
            // itself deletable.
            showPinMoreDialog(commentItem);
        }

        /**
         * This method responds a route is clicked.
         * @param route a route
         */
        @Override
        public void onRouteClicked(com.alrivel.doweing.challenge.Route route) {
            dataChanged = true;
            if (GroupPostSlidingUpPanel.this.listener != null) {
                GroupPostSlidingUpPanel.this.listener.onRouteClicked(currentPost, route);
            }
        }

        /**
         * This method responds a drawing is clicked.
         * @param drawing a drawing
         */
        @Override
        public void onDrawingClicked(com.alrivel.doweing.challenge.Drawing drawing) {
            dataChanged = true;
            if (GroupPostSlidingUpPanel.this.listener != null) {
                GroupPostSlidingUpPanel.this.listener.onDrawingClicked(currentPost, drawing);
            }
        }

        /**
         * This method responds cluster is clicked.
         * @param medias media list
         * @param selectedMedia a photo
         */
        @Override
        public void onClusterClicked(ArrayList<GroupMedia> medias, GroupMedia selectedMedia) {
            // Same read-only guard and popup handling as a pin photo tap, but the Listener also
            // receives the post's group and owner ids.
            if (isReadOnly()) {
                return;
            }
            dataChanged = true;
            dismissActionBar(false);
            dismissFunctionPopup(false);
            if (GroupPostSlidingUpPanel.this.listener != null) {
                GroupPostSlidingUpPanel.this.listener.onClusterClicked(
                        GroupPostSlidingUpPanel.this,
                        currentPost.getGroupId(), currentPost.getOwnerId(),
                        medias.toArray(new com.alrivel.doweing.challenge.GroupMedia[0]),
                        selectedMedia);
            }
        }

        @Override
        public boolean onCommentSubmitted(String comment) {
            if (GroupPostSlidingUpPanel.this.listener != null) {
                // The Listener's result is returned to the adapter; with no Listener the
                // submission reports false.
                return GroupPostSlidingUpPanel.this.listener.onCommentSubmitted(GroupPostSlidingUpPanel.this, currentPost, comment);
            }
            return false;
        }
    };
    /**
     * Shared by header buttons and by both popup layouts; comment buttons and the close icon fall
     * through to dismissPopups, while every other id returns directly.
     */
    private OnClickListener clickListener = new OnClickListener() {
        /**
         * This method responds when clicked.
         * @param v a view
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fl_comment:
                case R.id.fl_popup_comment:
                    // A comment tap first expands a collapsed or anchored panel so the input row
                    // can be reached.
                    if (GroupPostSlidingUpPanel.this.getPanelState() != PanelState.EXPANDED) {
                        GroupPostSlidingUpPanel.this.setPanelState(PanelState.EXPANDED);
                    }
                    // Scrolls to the first add-comment row; read-only panels never add that row,
                    // so the loop finds nothing and no scroll happens.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).type == PostItem.PostItemType.TYPE_ADD_COMMENT) {
                            recyclerView.smoothScrollToPosition(i);
                            break;
                        }
                    }
                    break;
                case R.id.fl_map:
                    // The map opens another view, so the list position is marked for saving before
                    // the Listener is called.
                    dataChanged = true;
                    if (GroupPostSlidingUpPanel.this.listener != null) {
                        GroupPostSlidingUpPanel.this.listener.onMapClicked(currentPost);
                    }
                    return;
                case R.id.fl_top:
                    recyclerView.smoothScrollToPosition(0);
                    return;
                // Only reaches dismissPopups; no other action is taken for this id.
                case R.id.img_close:
                    break;
                case R.id.img_more:
                case R.id.iv_more:
                    showMoreDialog();
                    return;
                case R.id.iv_hide:
                    // Scrolls the list to the top before collapsing, so the next opening starts at
                    // the header.
                    recyclerView.smoothScrollToPosition(0);
                    GroupPostSlidingUpPanel.this.setPanelState(PanelState.COLLAPSED);
                    return;
                default:
                    return;
            }
            // Restores the function popup to match the current scroll position after a comment tap
            // or close.
            dismissPopups();
        }
    };
    private PanelSlideListener panelSlideListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        /**
         * This method responds when the panel state is changed.
         * @param panel the sliding panel
         * @param previousState panel previous state
         * @param newState  panel changed state
         */
        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            // Expanded and anchored states show the full title; collapsed limits it to two lines
            // with an ending ellipsis.
            switch (newState) {
                case EXPANDED:
                case ANCHORED:
                    titleView.setMaxLines(Integer.MAX_VALUE);
                    titleView.setEllipsize(null);
                    break;
                case COLLAPSED:
                    // Collapsing clears dataChanged, so a save made while collapsed keeps no list
                    // position.
                    dataChanged = false;
                    titleView.setMaxLines(2);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    dismissFunctionPopup(true);
                    break;
                case HIDDEN:
                    dataChanged = false;
                    // Hiding resets the list to the top and redraws all rows, then returns early
                    // so updateButtons is not run for the hidden state.
                    recyclerView.scrollToPosition(0);
                    dismissFunctionPopup(true);
                    adapter.notifyDataSetChanged();
                    return;
                default:
                    return;
            }
            updateButtons();
        }
    };
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Recomputes on every scroll which popups match the header's on-screen position.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        /**
         * This method responds when scroll state change.
         * @param recyclerView comment recycler view
         * @param newState new scroll state
         */
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        /**
         * This method responds when scrolled.
         * @param recyclerView comment recycler view
         * @param dx horizontal scroll amount
         * @param dy vertical scroll amount
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Accumulates dy, so scrolling down 30 and back up 12 leaves 18, which is still above
            // the back-press threshold of 10.
            scrollOffset += dy;
            int[] location1 = new int[2];
            titleView.getLocationInWindow(location1);

            // The action bar is shown when the title's top lies more than one title height above
            // the window top, or when its location is exactly (0,0); for a 60 px title at y = -75
            // it shows, at y = -40 it does not.
            if ((location1[0] == 0 && location1[1] == 0) || location1[1] < -titleView.getHeight()) {
                actionBarVisible = true;
            } else {
                actionBarVisible = false;
            }

            int[] location2 = new int[2];
            functionLayout.getLocationInWindow(location2);
            // Same rule for the function row: it counts as off screen once its top is more than
            // its own height above the window top or its location is (0,0).
            if ((location2[0] == 0 && location2[1] == 0) || location2[1] < -functionLayout.getHeight()) {
                functionVisible = true;
            } else {
                functionVisible = false;
            }

            if (actionBarVisible) {
                showActionBar(true);
            } else {
                dismissActionBar(true);
            }

            // The function popup is kept hidden while the comment input is focused, even when the
            // function row is off screen.
            if (scrolling || !functionVisible) {
                dismissFunctionPopup(true);
            } else {
                showFunctionPopup(true);
            }
        }
    };

    public GroupPostSlidingUpPanel(Context context) {
        this(context, null);
    }

    public GroupPostSlidingUpPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupPostSlidingUpPanel(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must be read before createCoverView, which checks isReadOnly to decide whether to add
        // the more button.
        readOnly = attrs != null && attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "readOnly", false);
        layoutHelper = new com.alrivel.doweing.widget.AutoScaler(context, 1080, 1920, 0);

        // The cover is the first child of the sliding layout and the drag container the second;
        // this order matches the main-content and panel roles the base layout assigns to its
        // children.
        View cover = createCoverView(context);
        layoutHelper.scaleView(cover);
        addView(cover);

        dragContainer = new FrameLayout(context);
        dragContainer.setBackgroundResource(R.color.dw_gray7);
        recyclerView = new RecyclerView(context);
        dragContainer.addView(recyclerView);
        // Copies the RecyclerView's layout params generated by the FrameLayout and reserves 162 px
        // below the list.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(recyclerView.getLayoutParams());
        params.bottomMargin = 162;
        recyclerView.setLayoutParams(params);
        addView(dragContainer);
        // The whole container drags the panel, while the RecyclerView is declared scrollable so
        // list scrolling and panel dragging can be told apart.
        setDragView(dragContainer);
        setScrollableView(recyclerView);

        // Inflated once and never attached here; the adapter gets it through getMainLayout2 and
        // the header fields are bound directly on it.
        headerView = LayoutInflater.from(context).inflate(R.layout.adapter_group_post_sliding_up_item1, null, false);
        collapseView = headerView.findViewById(R.id.collapse_view);
        // With a panel height of 0 the collapsed panel has no visible height.
        setPanelHeight(0);

        // In the layout editor the constructor stops here, leaving no bound views, no adapter and
        // no header item.
        if (isInEditMode()) {
            return;
        }
        bindViews(headerView);
        adapter = new PostSheetAdapter(items, layoutHelper);
        layoutManager = new LinearLayoutManager(context);
        adapter.setListener(itemListener);
        recyclerView.setLayoutManager(layoutManager);
        // setPost reads items.get(0) as the header, so this entry must exist before the first post
        // is shown.
        items.add(PostItem.header());
    }

    /**
     * Builds a FrameLayout holding the cover image with three 115 px round buttons: collapse at
     * the top-start, more at the top-end and play in the center, each 46 px from its edges where
     * placed at a corner.
     */
    private View createCoverView(final Context context) {
        FrameLayout coverLayout = new FrameLayout(context);
        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setImageResource(R.drawable.post_cover_place_holder);

        collapseButton = new FrameLayout(context);
        ImageView collapseIcon = new ImageView(context);
        FrameLayout.LayoutParams collapseParams = new FrameLayout.LayoutParams(115, 115, Gravity.TOP | Gravity.START);
        collapseParams.leftMargin = 46;
        collapseParams.topMargin = 46;
        collapseButton.setLayoutParams(collapseParams);
        collapseIcon.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        collapseButton.setBackgroundResource(R.drawable.circle_dw_gray1_op50);
        collapseIcon.setImageResource(R.drawable.ic_basic_arrow_down_dk_normal);
        collapseButton.addView(collapseIcon);

        moreButton = new FrameLayout(context);
        ImageView moreIcon = new ImageView(context);
        FrameLayout.LayoutParams moreParams = new FrameLayout.LayoutParams(115, 115, Gravity.TOP | Gravity.END);
        moreParams.rightMargin = 46;
        moreParams.topMargin = 46;
        moreButton.setLayoutParams(moreParams);
        moreIcon.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        moreButton.setBackgroundResource(R.drawable.circle_dw_gray1_op50);
        moreIcon.setImageResource(R.drawable.ic_basic_more_dk_normal);
        moreButton.addView(moreIcon);

        playButton = new FrameLayout(context);
        ImageView playIcon = new ImageView(context);
        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(115, 115, Gravity.CENTER);
        playButton.setLayoutParams(playParams);
        playIcon.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        playButton.setBackgroundResource(R.drawable.circle_dw_gray1_op50);
        playIcon.setImageResource(R.drawable.ic_basic_media_play_dk_normal);
        playButton.addView(playIcon);

        coverLayout.addView(coverImage);
        coverLayout.addView(collapseButton);
        // The more button is created and wired in every case but only added to the layout when the
        // panel is editable.
        if (!isReadOnly()) {
            coverLayout.addView(moreButton);
        }
        coverLayout.addView(playButton);

        collapseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
                GroupPostSlidingUpPanel.this.setPanelState(PanelState.COLLAPSED);
            }
        });
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreDialog();
            }
        });
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current list items and owner avatar to a new TrackingMapPlayer stored
                // in the static MainActivity.fragmentHost, then shows it over the root view.
                MainActivity.fragmentHost = new TrackingMapPlayer(context, layoutHelper, items, avatar);
                MainActivity.fragmentHost.show(getRootView());
            }
        });
        return coverLayout;
    }

    /**
     * This method updates post.
     * @param post select post
     * @param members group members
     * @param newState  state to open a hidden panel with
     */
    private void updatePost(com.alrivel.doweing.challenge.GroupPost post, Collection<com.alrivel.doweing.challenge.Member> members, PanelState newState) {
        // Shared by the collapsed and anchored entry points; null post or members leave the panel
        // unchanged.
        ThreadChecker.assertMainThread();
        if (post == null || members == null) {
            return;
        }
        currentPost = post;
        this.members = members;
        refresh();
        // The requested state is applied only when the panel is hidden, so updating an already
        // open panel keeps its current state.
        if (getPanelState() == PanelState.HIDDEN) {
            setPanelState(newState);
        }
        // After the immediate redraw from the given post, a second refresh runs once the
        // repository answers without error; it rebuilds from the currentPost and members fields,
        // so it reflects whichever post is current at that moment.
        PostRepository.refreshPost(post, new ResultCallback<com.alrivel.doweing.challenge.GroupPost>() {
            /**
             * This method refreshes post when the request has no error.
             * @param error request error
             * @param result post result
             */
            @Override
            public void onResult(ApiError error, com.alrivel.doweing.challenge.GroupPost result) {
                if (error != null) {
                    return;
                }
                refresh();
            }
        });
    }

    /**
     * This method shows dialog when click pin's more button .
     * @param comment a comment
     */
    private void showPinMoreDialog(CommentItem comment) {
        // Bottom-sheet dialog for a comment where only the delete entry is visible; edit, resend
        // and share are hidden.
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin_more_circle, null);
        layoutHelper.scaleView(v);
        dialog.setContentView(v);
        TextView txtEdit = (TextView) v.findViewById(R.id.txt_edit);
        TextView txtResend = (TextView) v.findViewById(R.id.txt_resend);
        TextView txtDelete = (TextView) v.findViewById(R.id.txt_delete);
        TextView txtCancel = (TextView) v.findViewById(R.id.txt_cancel);
        TextView txtShare = (TextView) v.findViewById(R.id.txt_share);
        txtEdit.setVisibility(View.GONE);
        txtResend.setVisibility(View.GONE);
        txtShare.setVisibility(View.GONE);
        txtDelete.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // Sets the dialog content to the full screen width before showing it at the bottom.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        v.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);//开启动画
        dialog.show();

        // Non-deletable comments get a greyed delete label with no click listener, so tapping it
        // does nothing and the dialog stays open.
        if (comment.isDeletable()) {
            txtDelete.setOnClickListener(new OnClickListener() {
                /**
                 * This method deleting a comment.
                 * @param v a view
                 */
                @Override
                public void onClick(View v) {
                    ThreadChecker.assertMainThread();
                    dialog.dismiss();
                    if (GroupPostSlidingUpPanel.this.listener != null) {
                        GroupPostSlidingUpPanel.this.listener.onCommentDeleteClicked(GroupPostSlidingUpPanel.this, currentPost, comment);
                    }
                }
            });
        } else {
            txtDelete.setTextColor(getResources().getColor(R.color.dw_gray5));
        }
        txtCancel.setOnClickListener(new OnClickListener() {
            /**
             * This method canceling this dialog.
             * @param v a view
             */
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                dialog.dismiss();
            }
        });
    }

    /**
     * This method dismisses action bar.
     * @param animation animation
     */
    private void dismissActionBar(boolean animation) {
        // Clearing the field after dismiss lets showActionBar build a fresh popup next time; a
        // zero style dismisses without animation.
        if (actionBarPopup == null) {
            return;
        }
        actionBarPopup.setAnimationStyle(animation ? R.style.fade_in_fade_out_animation : 0);
        actionBarPopup.dismiss();
        actionBarPopup = null;
    }

    /**
     * This method binds all views.
     * @param view a view
     */
    private void bindViews(View view) {
        // Looks up header views by id, sets up click targets and hides the sections this panel
        // does not use, then scales the header once.
        functionLayout = view.findViewById(R.id.ll_function);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        creationDateView = (TextView) view.findViewById(R.id.tv_creation_date);
        tagView = (TextView) view.findViewById(R.id.tv_tag);
        ownerNameView = (TextView) view.findViewById(R.id.tv_owner_name);
        ownerRegionView = (TextView) view.findViewById(R.id.tv_owner_region);
        infoLayout = (LinearLayout) view.findViewById(R.id.ll_info);
        ratingInfoLayout = (LinearLayout) view.findViewById(R.id.ll_rating_info);
        avatarView = (FNCropImageView) view.findViewById(R.id.iv_avatar);
        favoriteIcon = (ImageView) view.findViewById(R.id.img_favorite);
        moreIcon = (ImageView) view.findViewById(R.id.img_more);
        favoriteContainer = (FrameLayout) view.findViewById(R.id.fl_favorite);
        commentContainer = (FrameLayout) view.findViewById(R.id.fl_comment);
        shareContainer = (FrameLayout) view.findViewById(R.id.fl_share);
        mapContainer = (FrameLayout) view.findViewById(R.id.fl_map);
        topContainer = (FrameLayout) view.findViewById(R.id.fl_top);
        pinCountView = (TextView) view.findViewById(R.id.tv_pin_count);
        routeCountView = (TextView) view.findViewById(R.id.tv_route_count);
        pictureCountView = (TextView) view.findViewById(R.id.tv_picture_count);

        // Crops the avatar to a circle centered at half width and height with half-size radius.
        avatarView.setCropCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);

        //手勢
        collapseView.setOnClickListener(new OnClickListener() {
            /**
             * This method opens drag view.
             * @param v a draglayout
             */
            @Override
            public void onClick(View v) {
                // A tap on the header's collapse area is forwarded as a click on the drag
                // container.
                dragContainer.callOnClick();
            }
        });
        // Read-only panels hide the comment button instead of wiring it, matching the absent
        // add-comment row.
        if (isReadOnly()) {
            commentContainer.setVisibility(View.GONE);
        } else {
            commentContainer.setOnClickListener(clickListener);
        }
        moreIcon.setOnClickListener(clickListener);
        mapContainer.setOnClickListener(clickListener);
        topContainer.setOnClickListener(clickListener);

        //隱藏
        creationDateView.setVisibility(View.VISIBLE);
        // Tag, info, rating, favorite and share sections are always hidden here; only the creation
        // date stays visible.
        tagView.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
        ratingInfoLayout.setVisibility(View.GONE);
        favoriteIcon.setVisibility(View.GONE);
        favoriteContainer.setVisibility(View.GONE);
        shareContainer.setVisibility(View.GONE);

        layoutHelper.scaleView(view);
    }

    /**
     * This method dismisses function popup.
     * @param animation animation
     */
    private void dismissFunctionPopup(boolean animation) {
        // Same pattern as dismissActionBar: a null popup means nothing is shown, and the field is
        // cleared after dismissal.
        if (functionPopup == null) {
            return;
        }
        functionPopup.setAnimationStyle(animation ? R.style.fade_in_fade_out_animation : 0);
        functionPopup.dismiss();
        functionPopup = null;
    }

    /**
     * This method shows action bar.
     * @param animation animation
     */
    private void showActionBar(boolean animation) {
        // Returns early if a bar is already showing, so repeated scroll events do not stack
        // popups.
        if (actionBarPopup != null && actionBarPopup.isShowing()) {
            return;
        }
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.adapter_popup_post_actionbar_item, null);
        // Full-width, wrap-content popup that does not take focus, so the comment input and list
        // keep receiving input.
        actionBarPopup = new PopupWindow(layout, -1, -2, false);
        actionBarPopup.setAnimationStyle(animation ? R.style.fade_in_fade_out_animation : 0);
        // Uses dragContainer only for its window and places the bar at the top of the screen; the
        // title shown is currentPost's, so a post must be set first.
        actionBarPopup.showAtLocation(dragContainer, Gravity.TOP, 0, 0);
        actionBarPopup.setOutsideTouchable(true);
        TextView titleView = (TextView) layout.findViewById(R.id.tv_title);
        titleView.setText(currentPost.getTitle());
        if (isReadOnly()) {
            layout.findViewById(R.id.iv_more).setVisibility(View.GONE);
        } else {
            layout.findViewById(R.id.iv_more).setOnClickListener(clickListener);
        }
        layout.findViewById(R.id.iv_hide).setOnClickListener(clickListener);
        layoutHelper.scaleView(layout);
    }

    /**
     * This method shows function popup.
     * @param animation animation
     */
    private void showFunctionPopup(boolean animation) {
        if (functionPopup != null && functionPopup.isShowing()) {
            return;
        }
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.adapter_popup_post_function_item, null);
        functionPopup = new PopupWindow(layout, -1, -2, false);
        functionPopup.setAnimationStyle(animation ? R.style.fade_in_fade_out_animation : 0);
        // Placed at the bottom of the window; comment, map and top actions go through
        // clickListener like the header's buttons.
        functionPopup.showAtLocation(dragContainer, Gravity.BOTTOM, 0, 0);
        functionPopup.setOutsideTouchable(true);
        if (isReadOnly()) {
            layout.findViewById(R.id.fl_popup_comment).setVisibility(View.GONE);
        } else {
            layout.findViewById(R.id.fl_popup_comment).setOnClickListener(clickListener);
        }
        layout.findViewById(R.id.fl_map).setOnClickListener(clickListener);
        layout.findViewById(R.id.fl_top).setOnClickListener(clickListener);

        // Favorite and share are hidden in the popup too, mirroring the header's hidden sections.
        layout.findViewById(R.id.fl_favorite).setVisibility(View.GONE);
        layout.findViewById(R.id.fl_share).setVisibility(View.GONE);
        layoutHelper.scaleView(layout);
    }

    /**
     * This method updates buttons.
     */
    private void updateButtons() {
        // Collapsed shows the header's more icon and hides the cover's collapse and more buttons;
        // expanded and anchored do the reverse, and other states change nothing.
        if (getPanelState() == PanelState.COLLAPSED) {
            actionBarVisible = false;
            dismissActionBar(true);
            moreIcon.setVisibility(View.VISIBLE);
            collapseButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
        } else if (getPanelState() == PanelState.EXPANDED || getPanelState() == PanelState.ANCHORED) {
            // In the anchored state the title is still on screen, so the action bar is forced
            // closed; in the expanded state it is left to the scroll listener.
            if (getPanelState() == PanelState.ANCHORED) {
                actionBarVisible = false;
                dismissActionBar(true);
            }
            moreIcon.setVisibility(View.INVISIBLE);
            collapseButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This method shows or dismisses the function popup to match the scroll position.
     */
    private void dismissPopups() {
        // Despite its name this shows the popup when the function row is off screen and only
        // dismisses it otherwise.
        if (functionVisible) {
            showFunctionPopup(false);
        } else {
            dismissFunctionPopup(false);
        }
    }

    /**
     * This method refreshes post.
     */
    private void refresh() {
        // Header fields are bound before the list is rebuilt, so the avatar passed to the adapter
        // is current when rows are redrawn.
        bindPostInfo(currentPost, members);
        setPost(currentPost, members);
    }

    /**
     * This method show dialog when user clicks button more.
     */
    private void showMoreDialog() {
        // Bottom-sheet dialog with edit and delete for the post; both act only when the user has
        // permission.
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_post_more_circle, null);
        layoutHelper.scaleView(v);
        dialog.setContentView(v);
        TextView txtEdit = (TextView) v.findViewById(R.id.txt_edit);
        TextView txtDelete = (TextView) v.findViewById(R.id.txt_delete);
        TextView txtCancel = (TextView) v.findViewById(R.id.txt_cancel);

        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        v.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);//开启动画
        dialog.show();

        // Permission is granted to group owners and administrators and to the post's owner; group
        // and userMember must be non-null here.
        MemberStatus userStatus = group.getUserStatus();
        boolean hasPermission = userStatus == MemberStatus.OWNER || userStatus == MemberStatus.ADMINISTRATOR || currentPost.getOwnerId().equals(userMember.getId());

        if (hasPermission) {
            txtEdit.setOnClickListener(new OnClickListener() {
                /**
                 * This method show post editing UI.
                 * @param v a view
                 */
                @Override
                public void onClick(View v) {
                    ThreadChecker.assertMainThread();
                    dataChanged = true;
                    if (GroupPostSlidingUpPanel.this.listener != null) {
                        GroupPostSlidingUpPanel.this.listener.onEditClicked(GroupPostSlidingUpPanel.this, currentPost);
                    }
                    dialog.dismiss();
                }
            });
            txtDelete.setOnClickListener(new OnClickListener() {
                /**
                 * This method deletes a post.
                 * @param v a view
                 */
                @Override
                public void onClick(View v) {
                    ThreadChecker.assertMainThread();
                    if (GroupPostSlidingUpPanel.this.listener != null) {
                        GroupPostSlidingUpPanel.this.listener.onDeleteClicked(GroupPostSlidingUpPanel.this, currentPost);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            // Without permission both entries are greyed and left without listeners, so only
            // cancel closes the dialog.
            txtEdit.setTextColor(getResources().getColor(R.color.dw_gray5));
            txtDelete.setTextColor(getResources().getColor(R.color.dw_gray5));
        }
        txtCancel.setOnClickListener(new OnClickListener() {
            /**
             * This method cancels dialog.
             * @param v a view
             */
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                dialog.dismiss();
            }
        });
    }

    /**
     * This method restores adapter's state.
     * @param args bundle
     */
    public void restoreState(Bundle args) {
        // Delegates to the adapter; the adapter exists only when the constructor ran outside edit
        // mode.
        adapter.setState(args);
    }

    /**
     * This method sets post information.
     * @param post select post
     * @param members group's members
     */
    public void setPost(com.alrivel.doweing.challenge.GroupPost post, Collection<com.alrivel.doweing.challenge.Member> members) {
        // Rebuilds the item list from the post contents in their given order, then adds comments
        // unless read-only, and redraws the whole list once at the end.
        ThreadChecker.assertMainThread();
        if (post == null) {
            return;
        }
        // The header item is kept aside before clearing so it stays at index 0 of the new list.
        PostItem headerItem = items.get(0);
        memberItems.clear();
        items.clear();
        // Header Item
        items.add(headerItem);
        // Each content type maps to one row built from its value cast to the matching class; types
        // without a case add no row.
        for (ContentItem contentItem : post.getContents()) {
            switch (contentItem.type()) {
                case TITLE:
                    String title = (String) contentItem.getValue();
                    items.add(PostItem.title(title));
                    break;
                case BODY:
                    String body = (String) contentItem.getValue();
                    items.add(PostItem.body(body));
                    break;
                case POINT:
                    Pin pin = (Pin) contentItem.getValue();
                    items.add(PostItem.pin(pin));
                    break;
                case ROUTE:
                    Route route = (Route) contentItem.getValue();
                    items.add(PostItem.route(route));
                    break;
                case DRAWING:
                    Drawing drawing = (Drawing) contentItem.getValue();
                    items.add(PostItem.drawing(drawing));
                    break;
                // Only the Certificate values inside an array become gallery photos; other nested
                // values are dropped, and an array with none still adds an empty photo row.
                case ARRAY:
                    @SuppressWarnings("unchecked")
                    ArrayList<ContentItem> array = (ArrayList<ContentItem>) contentItem.getValue();
                    ArrayList<Certificate> gallery = new ArrayList<>();
                    for (ContentItem item : array) {
                        if (item.getValue() instanceof Certificate) {
                            gallery.add((Certificate) item.getValue());
                        }
                    }
                    items.add(PostItem.photos(gallery));
                    break;
                case YOUTUBE:
                    String url = (String) contentItem.getValue();
                    items.add(PostItem.youtube(url));
                    break;
                case ERROR:
                    ErrorItem errorItem = (ErrorItem) contentItem.getValue();
                    items.add(PostItem.error(errorItem));
                    break;
                default:
                    break;
            }
        }
        if (!isReadOnly()) {
            ArrayList<CommentItem> comments = post.getComments();
            // Sorts by timestamp descending so the newest comment comes first.
            Collections.sort(comments, new Comparator<CommentItem>() {
                @Override
                public int compare(com.alrivel.doweing.challenge.CommentItem o1, com.alrivel.doweing.challenge.CommentItem o2) {
                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                }
            });
            // The add-comment row always precedes the comments, even when there are none.
            items.add(PostItem.addComment(userMember));
            int count = 0;
            for (CommentItem comment : comments) {
                PostItem item = null;
                for (Member member : members) {
                    // A comment is shown only when its member id matches a group member and it is
                    // not a SystemComment; unmatched comments are neither shown nor counted.
                    if (member.getId() == comment.getMemberId() && !(comment instanceof SystemComment)) {
                        memberItems.add(new MemberComment(member, comment));
                        item = PostItem.comment(comment, member);
                        break;
                    }
                }
                if (item != null) {
                    // The first ten matched comments become rows and the eleventh adds a single
                    // "more" row instead; with 13 matched comments the list gets 10 comment rows
                    // and one more row, while memberItems holds all 13.
                    if (count < 10) {
                        items.add(item);
                    } else if (count == 10) {
                        items.add(PostItem.more());
                    }
                    count++;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * This method binds post information.
     * @param post select post
     * @param members group members
     */
    public void bindPostInfo(com.alrivel.doweing.challenge.GroupPost post, Collection<com.alrivel.doweing.challenge.Member> members) {
        // Fills the header from the post and its owner; a null post leaves every field unchanged.
        ThreadChecker.assertMainThread();
        if (post == null) {
            return;
        }
        String userName = "";
        String region = "";
        // Every member whose id equals the owner id overwrites the avatar, name and region, and
        // the adapter is told of the new avatar; with no match the name and region are empty.
        if (members != null) {
            for (Member member : members) {
                if (post.getOwnerId() == member.getId()) {
                    avatar = member.getCertificate();
                    userName = member.getName();
                    region = member.getRegion(getContext());
                    adapter.onPhotoUpdated(avatar);
                }
            }
        }
        // The cover falls back to the placeholder both when the post has no avatar URL and when
        // the loader reports it could not display the URL.
        if (post.getAvatarUrl() != null) {
            if (!imageLoader.displayImageUrl(post.getAvatarUrl(), coverImage)) {
                coverImage.setImageResource(R.drawable.post_cover_place_holder);
            }
        } else {
            coverImage.setImageResource(R.drawable.post_cover_place_holder);
        }
        // The avatar view shows the guest image when no owner certificate is known or the loader
        // cannot display it.
        if (avatar == null || !imageLoader.displayObject(avatar, avatarView)) {
            avatarView.setImageResource(R.drawable.group_avatar_guest);
        }
        titleView.setText(post.getTitle());
        // The creation date is formatted with the yyyy-MM-dd pattern.
        creationDateView.setText(TimeUtils.formatDate(post.getCreationDate(), "yyyy-MM-dd"));
        ownerNameView.setText(userName);
        ownerRegionView.setText(region);
        pinCountView.setText(String.valueOf(post.getPinCount()));
        routeCountView.setText(String.valueOf(post.getRouteCount()));
        pictureCountView.setText(String.valueOf(post.getPictureCount()));
    }

    /**
     * This method show collapsed post.
     * @param post select post
     * @param members group members
     */
    public void showCollapsedPost(com.alrivel.doweing.challenge.GroupPost post, Collection<com.alrivel.doweing.challenge.Member> members) {
        // Opens a hidden panel in the collapsed state; an already visible panel keeps its state.
        updatePost(post, members, PanelState.COLLAPSED);
    }

    /**
     * This method show anchored post.
     * @param post select post
     * @param members group members
     */
    public void showAnchoredPost(com.alrivel.doweing.challenge.GroupPost post, Collection<com.alrivel.doweing.challenge.Member> members) {
        // Opens a hidden panel at the anchor point; an already visible panel keeps its state.
        updatePost(post, members, PanelState.ANCHORED);
    }

    public void showPost(GroupPost post, Collection<Member> members) {
        // Same as showAnchoredPost.
        showAnchoredPost(post, members);
    }

    public void updatePostDetails(GroupPost post, Collection<Member> members) {
        // Rebinds only the header; the item list is left as it is.
        bindPostInfo(post, members);
    }

    public void updateMembers(GroupPost post, Collection<Member> members) {
        // Rebuilds only the item list; the header fields are left as they are.
        setPost(post, members);
    }

    /**
     * This method hides the panel.
     */
    public void hidePanel() {
        // Popups are closed without animation before the state change, as the hidden-state
        // callback closes only the function popup.
        ThreadChecker.assertMainThread();
        dismissActionBar(false);
        dismissFunctionPopup(false);
        setPanelState(PanelState.HIDDEN);
    }

    @Override
    public void hide() {
        // Routes the base class's hide through hidePanel so the popups are closed as well.
        hidePanel();
    }

    /**
     * This method check the panel whether is expanded or not.
     */
    public boolean isExpanded() {
        return getPanelState() == PanelState.EXPANDED;
    }

    /**
     * This method check the panel whether is hidden or not.
     */
    public boolean isHidden() {
        return getPanelState() == PanelState.HIDDEN;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * This method gets current select post.
     */
    public GroupPost getCurrentPost() {
        return currentPost;
    }

    /**
     * This method responds when back key is pressed.
     */
    public boolean onBackPressed() {
        ThreadChecker.assertMainThread();
        // A list scrolled more than 10 px from where the offset was last reset is first scrolled
        // back to the top and the back press is consumed.
        if (scrollOffset > 10) {
            recyclerView.smoothScrollToPosition(0);
            scrollOffset = 0;
            return true;
        }
        // Each press steps the panel down one level: expanded to anchored, anchored to collapsed,
        // collapsed to hidden; only a hidden panel lets the press through, and a drag in progress
        // swallows it.
        switch (getPanelState()) {
            case HIDDEN:
                return false;
            case DRAGGING:
                return true;
            case COLLAPSED:
                hidePanel();
                return true;
            case ANCHORED:
                setPanelState(PanelState.COLLAPSED);
                return true;
            case EXPANDED:
                setPanelState(PanelState.ANCHORED);
                return true;
            default:
                return false;
        }
    }

    /**
     * This method responds when view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The adapter and both listeners are attached here and removed in onDetachedFromWindow, so
        // they are registered only while the view is in a window.
        this.recyclerView.setAdapter(this.adapter);
        addPanelSlideListener(panelSlideListener);
        recyclerView.addOnScrollListener(scrollListener);
        // Restores popups after reattachment: the action bar if it was visible, and the function
        // popup according to functionVisible.
        if (actionBarVisible) showActionBar(false);
        dismissPopups();
        updateButtons();
    }

    /**
     * This method responds when view is detached from window.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Detaching the adapter and listeners and closing both popups before super keeps no popup
        // window open for a view that has left its window.
        recyclerView.setAdapter(null);
        removePanelSlideListener(panelSlideListener);
        recyclerView.removeOnScrollListener(scrollListener);
        dismissActionBar(false);
        dismissFunctionPopup(false);
        super.onDetachedFromWindow();
    }

    /**
     * Position the children during a layout pass if the layout has been changed.
     * @param changed This is a new size or position for this view
     * @param left    Left position, relative to parent
     * @param top     Top position, relative to parent
     * @param right   Right position, relative to parent
     * @param bottom  Bottom position, relative to parent
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The anchor point is 1 minus band/height with band = width × 662.4 / 1080; for a 1080 ×
        // 1920 view the band is 662.4 px and the anchor point is 1 − 662.4/1920 ≈ 0.655.
        if (changed) {
            // 1080x662.4
            this.setAnchorPoint(1 - (right - left) * (662.4f) / 1080f / (bottom - top));
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Hook allowing a view to re-apply a representation of its internal state that had previously been generated by {@link #onSaveInstanceState}.
     * @param state The frozen state that had previously been returned by
     *              {@link #onSaveInstanceState}.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Accepts the Bundle built by onSaveInstanceState; any other Parcelable is passed to super
        // unchanged.
        Bundle bundle = null;
        if (state instanceof Bundle) {
            bundle = (Bundle) state;
            Parcelable recyclerViewState = bundle.getParcelable("recyclerViewState");

            // Bundle.getInt returns 0 when the key is missing, which the check below ignores like
            // the -999 marker.
            int yPosition = bundle.getInt("scrollYPosition");
            // The list state is null when no position was kept, so the layout manager is restored
            // only for saves made while dataChanged was set.
            if (recyclerViewState != null && recyclerView.getLayoutManager() != null)
                this.recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);

            if (yPosition > 0) {
                scrollOffset = yPosition;
            }

            // The base class's own state was saved under "superState" and is unwrapped before
            // super is called.
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
        // Runs after the base class has applied the restored panel state, so the buttons match
        // that state.
        post(new Runnable() {
            /**
             * This method updates the buttons after the state is restored.
             */
            @Override
            public void run() {
                updateButtons();
            }
        });
    }

    /**
     * Hook allowing a view to generate a representation of its internal state that can later be used to create a new instance with that same state.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the base class's state in a Bundle together with the list's layout state and
        // scroll offset.
        Parcelable state = super.onSaveInstanceState();

        Bundle stateBundle = new Bundle();

        stateBundle.putParcelable("superState", state);

        // -999 marks "no position kept"; onRestoreInstanceState applies only values above 0.
        int scrollYPosition = -999;
        if (recyclerView.getLayoutManager() != null &&
                dataChanged) {
            // Clearing the flag makes each user navigation keep the position for one save only.
            dataChanged = false;
            scrollYPosition = scrollOffset;
            stateBundle.putParcelable("recyclerViewState", recyclerView.getLayoutManager().onSaveInstanceState());
        } else {
            stateBundle.putParcelable("recyclerViewState", null);
        }
        stateBundle.putInt("scrollYPosition", scrollYPosition);

        return stateBundle;
    }

    public void setGroup(com.alrivel.doweing.challenge.Group2 group) {
        // Used only by showMoreDialog for the user's status in the group.
        this.group = group;
    }

    public void setListener(Listener listener) {
        // Every callback checks for null, so a panel without a listener ignores those actions and
        // comment submission reports false.
        this.listener = listener;
    }

    public void showPinMoreDialog(PanelSlideListener listener) {
        // Registers the given listener for panel slide and state events; hidePinMoreDialog removes
        // it again.
        addPanelSlideListener(listener);
    }

    public void hidePinMoreDialog(PanelSlideListener listener) {
        removePanelSlideListener(listener);
    }

    public void setUserMember(Member userMember) {
        // Read when the add-comment row is built in setPost and in the ownership check of
        // showMoreDialog.
        this.userMember = userMember;
    }

    /**
     * Receives every user action the panel does not handle itself; callbacks that may lead back to
     * the panel get the panel as their first argument.
     */
    public interface Listener {
        void onClusterClicked(GroupPostSlidingUpPanel panel, long groupId, long userId, com.alrivel.doweing.challenge.GroupMedia[] medias, com.alrivel.doweing.challenge.GroupMedia media);

        void onPinPhotoClicked(GroupPostSlidingUpPanel panel, com.alrivel.doweing.challenge.Pin pin, GroupMedia[] medias, GroupMedia media);

        void onDeleteClicked(GroupPostSlidingUpPanel panel, GroupPost post);

        void onCommentDeleteClicked(GroupPostSlidingUpPanel panel, GroupPost post, CommentItem comment);

        void onMapClicked(com.alrivel.doweing.challenge.GroupPost post);

        void onPinClicked(GroupPost post, com.alrivel.doweing.challenge.Pin pin);

        void onRouteClicked(GroupPost post, com.alrivel.doweing.challenge.Route route);

        void onDrawingClicked(GroupPost post, Drawing drawing);

        boolean onCommentSubmitted(GroupPostSlidingUpPanel panel, GroupPost post, String text);

        void onEditClicked(GroupPostSlidingUpPanel panel, com.alrivel.doweing.challenge.GroupPost post);
    }
}
