/*
 * Edits the content of a group post: an ordered list of rows (titles, body text, pins, routes,
 * drawings, YouTube links, media groups) plus a post title and an optional cover. Each add or edit
 * action stores insertPosition and opens an editor or picker under a request code, and
 * onFragmentResult turns the result into a row inserted at that position through the adapter.
 * Saving uploads pending media one by one, swaps the uploaded copies into the rows, then creates
 * or updates the post. Pins, routes and drawings created here are deleted again on destroy unless
 * saving went ahead.
 */
package com.alrivel.doweing.groupmap2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.ContentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.challenge.DrawingShareApi;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.PostRepository;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.RouteShareApi;
import com.alrivel.doweing.challenge.Updatable;
import com.alrivel.doweing.challenge.callback.ChangeCallback;
import com.alrivel.doweing.challenge.callback.ChatItem;
import com.alrivel.doweing.challenge.callback.CreatePostCallback;
import com.alrivel.doweing.challenge.callback.CurrentGroup;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.challenge.callback.GroupCallback;
import com.alrivel.doweing.challenge.callback.PinCallback;
import com.alrivel.doweing.challenge.callback.UpdatePostCallback;
import com.alrivel.doweing.challenge.type.ContentType;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.fragment.group.AddContentPopup;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.ui.drawing.RouteSelectFragment;
import com.alrivel.doweing.gallery.GalleryFragment;
import com.alrivel.doweing.drawing.item.DrawingItem;
import com.alrivel.doweing.ui.groupmap2.item.ItemAdapter;
import com.alrivel.doweing.pin.create.CreatePinFragment;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.EllipsizingEditText;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The two static starters set group, owner and, for edits, the post fields on a new instance
 * before pushing it. onCreate and onCreateView read those fields, so the fragment depends on one
 * of the starters having run.
 */
public class CreatePostContentFragment extends BaseFragment {
    private final static String TAG = CreatePostContentFragment.class.getSimpleName();

    /**
     * Built in onCreate, then used both by the adapter and by scaleView on the inflated layout, so
     * it must exist before onCreateView runs.
     */
    private AutoScaler screenConfig;

    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    private NestedScrollView scrollView;

    private ImageView coverImage;
    private View addCoverButton;

    private EllipsizingEditText titleEditText;
    private TextView creationDateText;

    private LinearLayout postInfoLayout;
    private LinearLayout ratingInfoLayout;

    private FrameLayout previewButton;
    private FrameLayout mapButton;
    private FrameLayout topButton;

    private LinearLayout addContentLayout;
    private RecyclerView objectList;
    private ItemAdapter itemAdapter;
    private LinearLayoutManager layoutManager;

    private GroupPostSlidingUpPanel slidingPanel;

    private PieProgressDialog progressDialog;

    /**
     * View holder of the selected row, kept in step with selectedItem by selectItem. It is cleared
     * in onDestroyView because holders belong to the view that is thrown away with the layout.
     */
    private RecyclerView.ViewHolder selectedHolder;

    /**
     * Set by the starters. Its name fills the default title, and its id is compared with member
     * ids to find the member handed to the sliding panel.
     */
    private GroupInfo group;
    private Group3 owner;
    /**
     * Either the cover picked from the gallery or the edited post's cover. When it still needs
     * upload, it is the first file uploaded and is then replaced by the uploaded copy.
     */
    private Certificate coverMedia;

    /**
     * Kept in step with the title field by the focus listener and the Save button. It is null
     * until onCreateView fills in the default title for a new post.
     */
    private String title;
    /**
     * Group members by id, filled by refreshMembers from the member observer. Read for author
     * names in photo previews and passed to the panel with previewed posts.
     */
    private HashMap<Long, Member> members = new HashMap<>();
    /**
     * Rows of the post in display order. The adapter is built over this list, and code here reads
     * it right after adapter inserts and removes. Rows flagged isCreator are left out of every
     * serialized post and out of the has-content check on Save.
     */
    private ArrayList<DrawingItem> items = new ArrayList<>();

    /**
     * Row whose modified flag is set. There is at most one at a time; see selectItem.
     */
    private DrawingItem selectedItem;

    /**
     * Adapter index where the next editor or picker result goes. It is set by each row callback
     * and by the add-content row, and read later in onFragmentResult, so it must not change while
     * an editor is open.
     */
    private int insertPosition;
    /**
     * Post that was open in the sliding panel when the view was destroyed. It is shown again and
     * cleared in the next onCreateView.
     */
    private GroupPost pendingPost;

    /**
     * Null for a new post. When set, Save updates this post instead of creating one, and failure
     * messages use the edit wording.
     */
    private GroupPost editingPost;
    /**
     * True while rows created on this screen should be deleted when the fragment is destroyed.
     * Save clears it, and every failure path during saving sets it back.
     */
    private boolean saveOnDestroy = true;
    /**
     * Once true, goBack leaves without the exit confirmation. It is set after a successful save,
     * or when the user confirms leaving.
     */
    private boolean posted = false;

    /**
     * Set only after a successful save. Its presence makes goBack send the post id to the target
     * fragment and pop back to it.
     */
    private Intent resultIntent;

    /**
     * Shared by the member observer and the refresh in onResume. Results that arrive after the
     * fragment is detached, or that carry an error, are dropped.
     */
    private CurrentGroup<Group3, Member> loadListener = new CurrentGroup<Group3, Member>() {
        @Override
        public void onResult(ApiError error, Group3 owner, ArrayList<Member> members) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) return;
            if (error == null) {
                refreshMembers(members);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_add_cover:
                    // The chosen image comes back in onFragmentResult under request code 0, the
                    // cover branch.
                    GalleryFragment.launch(CreatePostContentFragment.this, 0, 18, GalleryFragment.LayoutMode.GRID);
                    break;
                case R.id.fl_map:
                    // Builds a draft post off the main thread from the non-creator rows and the
                    // current title and cover. It then opens the map preview with request code 7,
                    // whose result appends the returned rows to the end of the list.
                    new BackgroundTask2(new BackgroundTask() {
                        @Override
                        public void run() {
                            ArrayList<ContentItem> contents = new ArrayList<>();
                            for (DrawingItem item: items) {
                                if (!item.isCreator) {
                                    contents.add(item.content);
                                }
                            }

                            final GroupPost post = GroupPost.create(group.getId(), owner.getId(), title, GroupPost.serializeItems(contents), coverMedia, null, null);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GroupPreviewFragment.openFor(CreatePostContentFragment.this, 7, group, owner, post, null);
                                }
                            });
                        }
                    }).start();
                    // falls through: the list is also scrolled back to the top
                case R.id.fl_top:
                    scrollView.smoothScrollTo(0, 0);
                    break;
                case R.id.fl_preview:
                    // Builds the same draft as the map button, but shows it in the sliding panel
                    // together with the known members instead of opening another screen.
                    new BackgroundTask2(new BackgroundTask() {
                        @Override
                        public void run() {
                            ArrayList<ContentItem> contents = new ArrayList<>();
                            for (DrawingItem item: items) {
                                if (!item.isCreator) {
                                    contents.add(item.content);
                                }
                            }

                            final GroupPost post = GroupPost.create(group.getId(), owner.getId(), title, GroupPost.serializeItems(contents), coverMedia, null, null);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    slidingPanel.showAnchoredPost(post, members.values());
                                }
                            });
                        }
                    }).start();
                    break;
                case R.id.ll_add_content:
                    // The add-content row is visible only while the list is empty, so new content
                    // starts at index 0.
                    insertPosition = 0;
                    new AddContentPopup(requireContext(), popupListener).showAtLocation(requireView(), Gravity.BOTTOM, 0 ,0);
                    break;
                default:
                    break;
            }
        }
    };

    private EllipsizingEditText.FocusListener focusListener = new EllipsizingEditText.FocusListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The title is synced from the field when focus changes and when Save is pressed. The save check and the
            // previews read this field, not the text view.
            title = titleEditText.getFullText();
        }
    };

    /**
     * Shows the action bar while the panel is expanded or anchored. Collapsed and dragging leave
     * the bar alone, and any other state refreshes it.
     */
    private SlidingUpPanelLayout.PanelSlideListener slideListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {}

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                        SlidingUpPanelLayout.PanelState newState) {
            switch (newState) {
                case EXPANDED:
                case ANCHORED:
                    getActionBar().show();
                    break;
                case COLLAPSED:
                    break;
                case DRAGGING: break;
                default:
                    getActionBar().refresh();
                    break;
            }
        }
    };

    /**
     * Edit, delete and comment callbacks do nothing, and comment submission returns false. Map,
     * pin, route and drawing taps open the map preview with request code 7.
     */
    private GroupPostSlidingUpPanel.Listener panelListener = new GroupPostSlidingUpPanel.Listener() {
        @Override
        public void onEditClicked(GroupPostSlidingUpPanel panel, GroupPost post) {}
        @Override
        public void onClusterClicked(GroupPostSlidingUpPanel panel, long groupId, long userId, GroupMedia[] medias, GroupMedia selected) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) return;
            ArrayList<PreviewItem> previewItems = new ArrayList<>();
            int position = -1;
            for (int i = 0; i < medias.length; i++) {
                PreviewItem item = new PreviewItem(
                        i,
                        members.get(userId) == null? null : ((GroupInfo) members.get(userId)).getName(),
                        TimeUtils.formatDate(medias[i].getCreatedAt(), "yyyy-MM-dd HH:mm") + " (" + (i + 1) + "/" + medias.length + ")",
                        null,
                        null,
                        medias[i],
                        false
                );
                previewItems.add(item);
                if (medias[i].equals(selected)) {
                    position = i;
                }
            }
            PreviewFragment.show(position, owner, groupId == owner.getId(), previewItems.toArray(new PreviewItem[0]));
        }

        @Override
        public void onPinPhotoClicked(GroupPostSlidingUpPanel panel, Pin pin, GroupMedia[] medias, GroupMedia selected) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) return;
            ArrayList<PreviewItem> previewItems = new ArrayList<>();
            int position = -1;
            for (int i = 0; i < medias.length; i++) {
                PreviewItem item = new PreviewItem(
                        i,
                        members.get(pin.getMemberId())==null? null:((GroupInfo) members.get(pin.getMemberId())).getName(),
                        TimeUtils.formatDate(medias[i].getCreatedAt(), "yyyy-MM-dd HH:mm") + " (" + (i + 1) + "/" + medias.length + ")",
                        pin.getTitle(),
                        pin.getLocation(),
                        medias[i],
                        false
                );
                previewItems.add(item);
                if (medias[i].equals(selected)) {
                    position = i;
                }
            }
            // Same as above, with the pin's title and location attached and the pin creator
            // compared to the owner.
            PreviewFragment.show(position, owner, pin.getCreatorId() == owner.getId(), previewItems.toArray(new PreviewItem[0]));
        }

        @Override
        public void onCommentDeleteClicked(GroupPostSlidingUpPanel panel, GroupPost post, CommentItem comment) {}

        @Override
        public void onMapClicked(GroupPost post) {
            // The last argument is null here, while the pin, route and drawing taps below pass the
            // tapped object.
            GroupPreviewFragment.openFor(CreatePostContentFragment.this, 7, group, owner, post, null);
        }

        @Override
        public void onPinClicked(GroupPost post, Pin pin) {
            GroupPreviewFragment.openFor(CreatePostContentFragment.this, 7, group, owner, post, pin);
        }

        @Override
        public void onRouteClicked(GroupPost post, Route route) {
            GroupPreviewFragment.openFor(CreatePostContentFragment.this, 7, group, owner, post, route);
        }

        @Override
        public void onDrawingClicked(GroupPost post, Drawing drawing) {
            GroupPreviewFragment.openFor(CreatePostContentFragment.this, 7, group, owner, post, drawing);
        }

        @Override
        public boolean onCommentSubmitted(GroupPostSlidingUpPanel panel, GroupPost post, String url) {
            return false;
        }

        @Override
        public void onDeleteClicked(GroupPostSlidingUpPanel panel, GroupPost post) {}
    };

    /**
     * Rows can be dragged up, down and sideways, and the swipe flags are 0, so ItemTouchHelper
     * never swipes and onSwiped stays empty.
     */
    private ItemTouchHelper dragHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0) {
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // Dragging enlarges the held row to 1.12 times its size and makes it the selected row.
            // Going idle returns the selected row to normal size.
            switch (actionState) {
                case ItemTouchHelper.ACTION_STATE_IDLE:
                    if (selectedHolder == null) return;
                    selectedHolder.itemView.setScaleX(1.0f);
                    selectedHolder.itemView.setScaleY(1.0f);
                    break;
                case ItemTouchHelper.ACTION_STATE_DRAG:
                    // Scans only the visible positions for the holder that started the drag. If
                    // that holder is not already selected, the highlight moves to it and
                    // selectItem runs without a full refresh, so the dragged view is not rebound.
                    int firstPosition = layoutManager.findFirstVisibleItemPosition();
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    for (int i = firstPosition; i <= lastPosition; i++) {
                        RecyclerView.ViewHolder holder = objectList.findViewHolderForAdapterPosition(i);

                        if (holder != null && holder.equals(viewHolder)) {
                            if (!viewHolder.equals(selectedHolder)) {
                                setItemBackgrounds(viewHolder, selectedHolder);
                                selectItem(viewHolder, false);
                            }
                            // The scale is applied only while a row is selected; selectedHolder is
                            // null when no row is selected.
                            if (selectedHolder != null) {
                                selectedHolder.itemView.setScaleX(1.12f);
                                selectedHolder.itemView.setScaleY(1.12f);
                            }
                            break;
                        }
                    }
                    break;
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder dragged, RecyclerView.ViewHolder target) {
            // The adapter decides whether the move is allowed. Returning its result tells
            // ItemTouchHelper whether the row actually moved.
            int fromPosition = dragged.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            return itemAdapter.moveItem(fromPosition, toPosition);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    });

    /**
     * Row callbacks from the adapter. Each add or edit call first stores the row's position in
     * insertPosition and then opens an editor or picker. The matching branch of onFragmentResult
     * reads that position when the result comes back.
     */
    private ItemAdapter.ItemListener itemListener = new ItemAdapter.ItemListener() {
        @Override
        public void onEditTitle(View anchor, int position) {
            insertPosition = position;
            // Request 1 inserts a new title at insertPosition. The edit path uses 2, which
            // replaces the row instead.
            CreateTextFragment.show(CreateTextFragment.TextFieldType.TITLE, null, CreatePostContentFragment.this, 1);
        }

        @Override
        public void onEditBody(View anchor, int position) {
            insertPosition = position;
            CreateTextFragment.show(CreateTextFragment.TextFieldType.BODY, null, CreatePostContentFragment.this, 3);
        }

        @Override
        public void onPickDrawing(View anchor, int position) {
            insertPosition = position;
            ItemPicker.pick(group, owner, ItemPicker.Kind.DRAWING, CreatePostContentFragment.this);
        }

        @Override
        public void onPickPin(View anchor, int position) {
            insertPosition = position;
            ItemPicker.pick(group, owner, ItemPicker.Kind.PIN, CreatePostContentFragment.this);
        }

        @Override
        public void onPickRoute(View anchor, int position) {
            insertPosition = position;
            ItemPicker.pick(group, owner, ItemPicker.Kind.ROUTE, CreatePostContentFragment.this);
        }

        @Override
        public void onPickMedia(View anchor, int position) {
            insertPosition = position;
            ChooseMediaFilesFragment.show(CreatePostContentFragment.this, 5, new ArrayList<Certificate>());
        }

        @Override
        public void onInsertAfter(View anchor, int position) {
            // New content goes after the tapped row; tapping row 2 puts it at index 3.
            insertPosition = position + 1;
            new AddContentPopup(requireContext(), popupListener).showAtLocation(requireView(), Gravity.BOTTOM, 0 ,0);
        }

        @Override
        public void onRemove(View anchor, int position) {
            // A list holding only a creator row is kept as is. Otherwise the row is removed, and
            // if its content was created on this screen (isNew), openItemDetail deletes its pin,
            // route or drawing through the share APIs.
            if (items.size() == 1 && items.get(0).isCreator) {
                ToastHelper.makeToast(requireContext(), getString(R.string.msg_create_post_keep_one_item), 0).show();
                return;
            }
            DrawingItem item = itemAdapter.removeItem(position);
            openItemDetail(item);
            // Emptying the list brings back the add-content row.
            if (items.size() == 0) {
                addContentLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDragStart(View anchor, int position, RecyclerView.ViewHolder holder) {
            // Starting a drag toggles the selection with a full adapter refresh, so the rebound
            // rows show the new modified flags.
            selectItem(holder, true);
            ToastHelper.makeToast(requireContext(), getString(R.string.msg_create_post_change_order_remind), 0).show();
        }

        @Override
        public boolean isCurrentGroup(long groupId) {
            return group != null && group.getId() == groupId;
        }

        @Override
        public void onEditItem(View anchor, int position) {
            // Opens the editor matching the row's type with its current value, under an edit
            // request code (2, 4, 10, 13, 17 or 6). Those branches in onFragmentResult remove the
            // row at insertPosition and insert the edited one in its place. Types without a case
            // here, such as DRAWING, open nothing.
            insertPosition = position;
            ContentItem object = items.get(position).content;
            if (object == null) {
                return;
            }
            String text;
            switch (object.getType()) {
                case TITLE:
                    text = (String) object.getValue();
                    CreateTextFragment.show(CreateTextFragment.TextFieldType.TITLE, text, CreatePostContentFragment.this, 2);
                    break;
                case BODY:
                    text = (String) object.getValue();
                    CreateTextFragment.show(CreateTextFragment.TextFieldType.BODY, text, CreatePostContentFragment.this, 4);
                    break;
                case POINT:
                    Pin pin = (Pin) object.getValue();
                    // The pin editor's result comes back under 10. That branch keeps the old row's
                    // isNew flag.
                    CreatePinFragment.newTargetInstance(owner, pin, pin.getType(), null,
                            CreatePostContentFragment.this, 10);
                    break;
                case ROUTE:
                    Route route = (Route) object.getValue();
                    RouteSelectFragment.show(group, owner, route, CreatePostContentFragment.this, 13);
                    break;
                case YOUTUBE:
                    text = (String) object.getValue();
                    CreateYoutubeFragment.show(text, CreatePostContentFragment.this, 17);
                    break;
                case ARRAY:
                    // Only entries holding a Certificate are handed to the media chooser. Branch 6
                    // rebuilds the row solely from what the chooser returns.
                    ArrayList<ContentItem> medias = (ArrayList<ContentItem>) object.getValue();
                    ArrayList<Certificate> groupMedias = new ArrayList<>();
                    for (ContentItem media: medias) {
                        if (media.getValue() instanceof Certificate) {
                            groupMedias.add((Certificate) media.getValue());
                        }
                    }
                    ChooseMediaFilesFragment.show(CreatePostContentFragment.this, 6, groupMedias);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Popup choices for new content. They don't touch insertPosition and use whatever was stored
     * just before the popup opened: 0 from the add-content row, or row + 1 from onInsertAfter.
     */
    private AddContentPopup.Listener popupListener = new AddContentPopup.Listener() {
        @Override
        public void onTitle() {
            CreateTextFragment.show(CreateTextFragment.TextFieldType.TITLE, null, CreatePostContentFragment.this, 1);
        }

        @Override
        public void onBody() {
            CreateTextFragment.show(CreateTextFragment.TextFieldType.BODY, null, CreatePostContentFragment.this, 3);
        }

        @Override
        public void onPin() {
            ItemPicker.pick(group, owner, ItemPicker.Kind.PIN, CreatePostContentFragment.this);
        }

        @Override
        public void onRoute() {
            ItemPicker.pick(group, owner, ItemPicker.Kind.ROUTE, CreatePostContentFragment.this);
        }

        @Override
        public void onDrawing() {
            ItemPicker.pick(group, owner, ItemPicker.Kind.DRAWING, CreatePostContentFragment.this);
        }

        @Override
        public void onMedia() {
            ChooseMediaFilesFragment.show(CreatePostContentFragment.this, 5, new ArrayList<Certificate>());
        }

        @Override
        public void onYoutube() {
            // YouTube content uses request 16 for new links and 17 for edited links.
            CreateYoutubeFragment.show(null, CreatePostContentFragment.this, 16);
        }
    };

    /* Highlights the new holder and resets the old one */
    private void setItemBackgrounds(RecyclerView.ViewHolder newHolder, RecyclerView.ViewHolder oldHolder) {
        // Only the five listed holder types change background; any other holder keeps its look.
        // Either argument may be null, and onDestroyView passes null for the new holder.
        if (newHolder != null) {
            if (newHolder instanceof ItemAdapter.TitleHolder) {
                ItemAdapter.TitleHolder holder = (ItemAdapter.TitleHolder) newHolder;
                holder.container.setBackgroundResource(R.drawable.border_corner_dw_primary);
            } else if (newHolder instanceof ItemAdapter.BodyHolder) {
                ItemAdapter.BodyHolder holder = (ItemAdapter.BodyHolder) newHolder;
                holder.container.setBackgroundResource(R.drawable.border_corner_dw_primary);
            } else if (newHolder instanceof ItemAdapter.PinHolder) {
                ItemAdapter.PinHolder holder = (ItemAdapter.PinHolder) newHolder;
                holder.container.setBackgroundResource(R.drawable.border_corner_dw_primary);
            } else if (newHolder instanceof ItemAdapter.RouteHolder) {
                ItemAdapter.RouteHolder holder = (ItemAdapter.RouteHolder) newHolder;
                holder.container.setBackgroundResource(R.drawable.border_corner_dw_primary);
            }else if (newHolder instanceof ItemAdapter.MediaHolder) {
                ItemAdapter.MediaHolder holder = (ItemAdapter.MediaHolder) newHolder;
                holder.container.setBackgroundResource(R.drawable.border_corner_dw_primary);
            }
        }

        if (oldHolder != null) {
            if (oldHolder instanceof ItemAdapter.TitleHolder) {
                ItemAdapter.TitleHolder holder = (ItemAdapter.TitleHolder) oldHolder;
                holder.container.setBackgroundResource(R.drawable.border_corner_dw_gray6);
            } else if (oldHolder instanceof ItemAdapter.BodyHolder) {
                ItemAdapter.BodyHolder holder = (ItemAdapter.BodyHolder) oldHolder;
                holder.container.setBackgroundResource(R.drawable.border_corner_dw_gray6);
            } else if (oldHolder instanceof ItemAdapter.PinHolder) {
                ItemAdapter.PinHolder holder = (ItemAdapter.PinHolder) oldHolder;
                holder.container.setBackgroundResource(R.drawable.border_corner_dw_gray6);
            } else if (oldHolder instanceof ItemAdapter.RouteHolder) {
                ItemAdapter.RouteHolder holder = (ItemAdapter.RouteHolder) oldHolder;
                holder.container.setBackgroundResource(R.drawable.border_corner_dw_gray6);
            } else if (oldHolder instanceof ItemAdapter.MediaHolder) {
                ItemAdapter.MediaHolder holder = (ItemAdapter.MediaHolder) oldHolder;
                holder.container.setBackgroundResource(R.drawable.border_corner_dw_gray6);
            }
            // Resetting the scale keeps a row that lost the selection during a drag from staying
            // enlarged.
            oldHolder.itemView.setScaleX(1.0f);
            oldHolder.itemView.setScaleY(1.0f);
        }
    }

    /* At most one item can be selected */
    @SuppressLint("NotifyDataSetChanged")
    private void selectItem(RecyclerView.ViewHolder holder, boolean reset) {
        int position = holder.getAdapterPosition();
        // A position past the end of items ends the call without changing the selection.
        if (position >= items.size()) {
            return;
        }
        DrawingItem item = items.get(position);
        // Selecting the selected item again clears the selection. Selecting another item clears
        // the old item's modified flag and marks the new one. With reset true the whole list is
        // rebound so rows show the flags; the drag path passes false.
        if (selectedItem != null && selectedItem.equals(item)) {
            selectedItem.modified = false;
            selectedItem = null;
            selectedHolder = null;
        } else {
            if (selectedItem != null) {
                selectedItem.modified = false;
            }
            selectedItem = item;
            selectedHolder = holder;
            selectedItem.modified = true;
        }
        if (reset) {
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fields are set on the new instance before it is pushed, so onCreate and onCreateView see
     * group and owner. goBack later reports a save to the target under request code 99.
     */
    public static void startNewPost(BaseFragment target, GroupInfo group, Group3 owner) {
        CreatePostContentFragment fragment = new CreatePostContentFragment();
        fragment.setTargetFragment(target, 99 /* requestCode */);
        fragment.group = group;
        fragment.owner = owner;
        FragmentNavigator.getInstance().push(fragment, false, 2);
    }

    /**
     * Also seeds the post, its title and its cover. onCreate turns the post's items into rows, and
     * onCreateView shows the stored title instead of the default one.
     */
    public static void startEditPost(BaseFragment target, GroupInfo group, Group3 owner, GroupPost post) {
        CreatePostContentFragment fragment = new CreatePostContentFragment();
        fragment.setTargetFragment(target, 99 /* requestCode */);
        fragment.group = group;
        fragment.owner = owner;
        fragment.editingPost = post;
        fragment.title = post.getTitle();
        fragment.coverMedia = post.getCoverMedia();
        FragmentNavigator.getInstance().push(fragment, false, 2);
    }

    private void openItemDetail(DrawingItem item) {
        // Deletes the pin, route or drawing behind a row, but only when the row was created on
        // this screen (isNew) and has content. Other types and rows loaded from an existing post
        // are left alone, and the results of the delete calls are ignored.
        if (item == null || !item.isNew || item.content == null) return;
        switch (item.content.getType()) {
            case POINT:
                PointShareApi.delete((Pin)item.content.getValue(), new PinCallback<Pin>() {
                    @Override
                    public void onResult(ApiError error, Pin result) {

                    }
                });
                break;
            case ROUTE:
                RouteShareApi.delete((Route)item.content.getValue(), new ChangeCallback<Route>() {
                    @Override
                    public void onResult(ApiError error, Route route) {

                    }
                });
                break;
            case DRAWING:
                DrawingShareApi.delete((Drawing)item.content.getValue(), new ChatItem<Drawing>() {
                    @Override
                    public void onResult(ApiError error, Drawing result) {

                    }
                });
                break;
            default:
                break;
        }
    }

    private void addMember(Member member) {
        // Must run on the main thread. A null member throws, and a repeated id replaces the
        // earlier entry.
        ThreadChecker.checkMainThread();
        if (member == null) throw new IllegalArgumentException("member == null");
        members.put(member.getId(), member);
    }

    private void uploadAndSave(ArrayList<UploadItem> files) {
        // Last step of saving, reached once every upload has finished or when none were needed. If
        // the uploaded files can't be matched back to the cover and media rows, saving stops with
        // an upload error and new rows are again deleted on destroy.
        if (!assignUploadedFiles(files)) {
            hideProgress();
            saveOnDestroy = true;
            DialogHelper.showMessageDialog(requireContext(), getString(R.string.msg_create_post_failed), getString(R.string.msg_upload_file_error));
            return;
        }

        // Creator rows are left out, so the saved post holds only user content, in list order.
        ArrayList<ContentItem> contents = new ArrayList<>();
        for (DrawingItem item: items) {
            if (!item.isCreator) {
                contents.add(item.content);
            }
        }

        String content = GroupPost.serializeItems(contents);
        // A new post is created under owner, and an edited one is updated through the repository.
        // Both send the cover's URL, or null when there is no cover.
        if (editingPost == null) {
            GroupApi.createPost(owner, title, content, coverMedia == null ? null : coverMedia.getUrl(),
                    new CreatePostCallback<Group3>() {
                        @Override
                        public void onResult(final ApiError error, Group3 group3, final GroupPost post) {
                            ThreadChecker.checkMainThread();
                            if (!isAdded()) return;
                            hideProgress();
                            if (error == null) {
                                // posted is set before the dialog, so the goBack that runs after
                                // dismissal skips the exit confirmation.
                                posted = true;
                                DialogHelper.showCustomDialog(requireContext(),
                                        getString(R.string.point_post_title),
                                        getString(R.string.msg_create_post_success),
                                        null,
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                // The activity's own intent carries the new post id
                                                // under EXTRA_POST_SAVE. goBack forwards it to the
                                                // target fragment.
                                                resultIntent = requireActivity().getIntent();
                                                resultIntent.putExtra("EXTRA_POST_SAVE", post.getId());
                                                goBack();
                                            }
                                        });
                            } else {
                                // A failed save turns delete-on-destroy back on, since the new
                                // rows are not part of any saved post.
                                saveOnDestroy = true;
                                DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_create_post_failed), error);
                            }
                        }
            });
        } else {
            PostRepository.updatePost(editingPost, title, content, coverMedia == null ? null : coverMedia.getUrl(), new UpdatePostCallback<GroupPost>() {
                @Override
                public void onResult(final ApiError error, final GroupPost post) {
                    ThreadChecker.checkMainThread();
                    if (!isAdded()) return;
                    hideProgress();
                    if (error == null) {
                        posted = true;
                        DialogHelper.showCustomDialog(requireContext(),
                                getString(R.string.point_post_title),
                                getString(R.string.msg_edit_post_success),
                                null,
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        resultIntent = requireActivity().getIntent();
                                        resultIntent.putExtra("EXTRA_POST_SAVE", post.getId());
                                        goBack();
                                    }
                                });
                    } else {
                        saveOnDestroy = true;
                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_edit_post_failed), error);
                    }
                }
            });
        }
    }

    private void uploadFiles(ArrayList<UploadItem> files, final int index, final int offset, final int total) {
        // Uploads files one at a time from index onward, chaining the next upload from each
        // success callback. offset counts the percent already done (100 per finished file) and
        // total is 100 per file, so the dialog runs from 0 to 90. For example, with two files, 50%
        // into the second gives (100 + 50) * 90 / 200 = 67. The last success, or an empty list,
        // goes on to uploadAndSave.
        ThreadChecker.checkMainThread();
        if (files.size() == 0) {
            uploadAndSave(files);
            return;
        }
        final UploadItem item = files.get(index);
        DrawingExporter.uploadFile(requireContext(), item.media.getPath(), new FileCallback() {
            @Override
            public void onProgress(int percent) {
                ThreadChecker.checkMainThread();
                updateUploadProgress((offset + percent) * 90/total);
            }

            @Override
            public void onResult(ApiError error, File file, GroupMedia media) {
                ThreadChecker.checkMainThread();
                if (!isAdded()) return;
                if (error == null) {
                    // The uploaded copy is stored on the item. assignUploadedFiles swaps it in
                    // later, relying on the list order matching collectMediaFiles.
                    item.uploaded = media;
                    if (index < files.size()-1) {
                        uploadFiles(files, index+1, offset+100, total);
                    } else {
                        uploadAndSave(files);
                    }
                } else {
                    // Any failed upload ends the chain. The next Save collects and uploads again
                    // from the start.
                    hideProgress();
                    saveOnDestroy = true;

                    if (editingPost == null) {
                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_create_post_failed), error);
                    } else {
                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_edit_post_failed), error);
                    }
                }
            }
        });
    }

    private void refreshMembers(ArrayList<Member> members) {
        // Merges a member list into members. Expectant members are skipped, unknown members are
        // added, and known ones get update() called. newMap is a copy used only to tell new ids
        // from known ones. A newly added member whose id equals the group's id is also handed to
        // the panel. A null list throws.
        ThreadChecker.checkMainThread();

        ThreadChecker.Logger logger = ThreadChecker.getLogger();

        if (members == null) throw new IllegalArgumentException("members == null");
        HashMap<Long, Member> newMap = new HashMap<>(this.members);
        long userId = group.getId();
        for (Member item: members) {
            if (item.getStatus() == MemberStatus.EXPECTANT) continue;
            Updatable old = newMap.remove(item.getId());
            if (old == null) {
                long memberId = item.getId();
                addMember(item);
                if (memberId == userId) {
                    slidingPanel.setUserMember(item);
                }
            } else {
                old.update();
            }
        }
        logger.log(TAG, "refreshMembersView: memberSize(): " + members.size());
    }

    /**
     * Pairs a local media file with the media returned by its upload; uploaded stays null until
     * that upload succeeds.
     */
    private class UploadItem {
        final GroupMedia media;
        GroupMedia uploaded;
        UploadItem(GroupMedia media) {
            this.media = media;
        }
    }

    /**
     * Takes uploaded files from the front of the list in the order collectMediaFiles produced
     * them: the cover first when it needs upload, then each pending Certificate inside media rows,
     * row by row. Returns false when the list runs out before every pending media is matched. An
     * upload result that is not a Certificate leaves the original in place.
     */
    private boolean assignUploadedFiles(ArrayList<UploadItem> files) {
        UploadItem item;
        if (coverMedia != null && coverMedia.needsUpload()) {
            item = files.size() > 0 ? files.remove(0) : null;
            if (item == null) return false;
            if (item.uploaded instanceof Certificate) {
                coverMedia = (Certificate) item.uploaded;
            }
        }

        for (DrawingItem drawing : items) {
            if (drawing.isCreator) continue;
            // Media rows are rebuilt so that uploaded copies replace pending entries while all
            // entries keep their positions; for example, [A, pending B] becomes [A, uploaded copy
            // of B].
            if (drawing.content.getType() == ContentType.ARRAY) {
                ArrayList<ContentItem> contents = (ArrayList<ContentItem>) drawing.content.getValue();
                ArrayList<ContentItem> updatedContent = new ArrayList<>();
                for (ContentItem media : contents) {
                    if (media.getValue() instanceof Certificate
                            && ((Certificate)media.getValue()).needsUpload()) {
                        item = files.size() > 0 ? files.remove(0) : null;
                        if (item == null) return false;
                        if (item.uploaded instanceof Certificate) {
                            media = ContentItem.ofMedia((Certificate) item.uploaded);
                        }
                    }
                    updatedContent.add(media);
                }
                drawing.setContent(ContentItem.ofArray(updatedContent));
            }
        }
        return true;
    }

    private void updateUploadProgress(int percent) {
        ThreadChecker.checkMainThread();
        if (progressDialog != null) {
            progressDialog.setPercent(percent);
        }
    }

    private ArrayList<GroupMedia> collectMediaFiles() {
        // Lists media still needing upload in the order assignUploadedFiles expects: the cover
        // first, then the pending media of non-creator rows from top to bottom. Both methods must
        // walk the rows the same way, or uploads get attached to the wrong media.
        ArrayList<GroupMedia> medias = new ArrayList<>();
        if (coverMedia != null && coverMedia.needsUpload()) {
            medias.add(coverMedia);
        }

        for (DrawingItem drawing : items) {
            if (drawing.isCreator) continue;
            if (drawing.content.getType() == ContentType.ARRAY) {
                ArrayList<ContentItem> contents = (ArrayList<ContentItem>) drawing.content.getValue();
                for (ContentItem content : contents) {
                    if (content.getValue() instanceof Certificate) {
                        Certificate media = (Certificate) content.getValue();
                        if (media.needsUpload()) {
                            medias.add(media);
                        }
                    }
                }
            }
        }

        return medias;
    }

    private void loadItems() {
        // For an edited post, turns its stored items into rows with isNew false, so removing them
        // or leaving without saving never deletes the underlying pins, routes or drawings. A new
        // post, or a post with no items, keeps the empty list.
        if (editingPost == null) return;
        ArrayList<ContentItem> contents = editingPost.getItems();
        if (contents == null) return;

        ArrayList<DrawingItem> items = new ArrayList<>();
        for (ContentItem content : contents) {
            items.add(DrawingItem.of(content, false));
        }
        this.items = items;
    }

    private void releaseItems() {
        // Passes every row to openItemDetail, which deletes only content created on this screen.
        for (DrawingItem item: items) {
            openItemDetail(item);
        }
    }

    private void showExitConfirm() {
        // Confirming sets posted first, so the goBack it calls skips this dialog and leaves.
        // Cancelling only dismisses the dialog.
        new FNAlertDialog(requireActivity(), 3)
                .setTitleText("")
                .setContentText(getString(R.string.msg_exit_create_post_content_pages))
                .setCancelText(getString(R.string.confirm_cancel))
                .setConfirmText(getString(R.string.btn_exit))
                .showCancelButton(true)
                .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sweetAlertDialog) {
                        posted = true;
                        sweetAlertDialog.dismiss();
                        goBack();
                    }
                })
                .show();
    }

    private void submitPost() {
        // Shows progress and gathers pending media before checking the connection. With a
        // connection, the upload chain starts at the first file with no progress done. Without
        // one, the progress closes and a no-network message appears in the create or edit wording.
        showProgress();
        final ArrayList<GroupMedia> mediaFiles = collectMediaFiles();
        ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectionReceiver.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                if (connected) {
                    ArrayList<UploadItem> uploadItems = new ArrayList<>();
                    for (GroupMedia media: mediaFiles) {
                        uploadItems.add(new UploadItem(media));
                    }
                    // total is 100 per file, so three files give 300.
                    uploadFiles(uploadItems, 0, 0, uploadItems.size() * 100);
                } else {
                    hideProgress();
                    saveOnDestroy = true;
                    if (editingPost == null) {
                        DialogHelper.showMessageDialog(requireContext(), getString(R.string.msg_create_post_failed), getString(R.string.msg_no_network));
                    } else {
                        DialogHelper.showMessageDialog(requireContext(), getString(R.string.msg_edit_post_failed), getString(R.string.msg_no_network));
                    }
                }
            }
        });
    }

    private void showProgress() {
        // Reuses the open dialog if there is one. hideProgress drops the reference, so the next
        // save creates a fresh dialog.
        ThreadChecker.checkMainThread();
        if (progressDialog == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            progressDialog = dialog;
        } else {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        ThreadChecker.checkMainThread();
        if (progressDialog != null) {
            progressDialog.reset();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, final Intent data) {
        // Dispatches editor and picker results by request code, and ignores anything other than
        // RESULT_OK. Text, media and YouTube results are handled at once on the main thread. Pin,
        // route and drawing ids are looked up in a background task, and the rows are inserted back
        // on the UI thread at insertPosition.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 0: // cover image
                // The cover file is imported asynchronously. On success, the first imported media
                // becomes the cover and is shown if it is a Certificate; otherwise the old cover
                // stays.
                File file = new File(data.getStringExtra("EXTRA_MEDIA_PATH"));
                if (file.exists()) {
                    DrawingExporter.importFiles(new File[]{file}, new GroupCallback() {
                        @Override
                        public void onResult(ApiError error, ArrayList<GroupMedia> result) {
                            if (error != null) {
                                return;
                            }
                            GroupMedia media = result.get(0);
                            if (media instanceof Certificate) {
                                coverMedia = (Certificate) media;
                                imageLoader.displayObject(coverMedia, coverImage);
                            }
                        }
                    });
                }
                // falls through to the title text handling
            case 1: // new title
            case 2: // edited title
                String titleText = data.getStringExtra("EXTRA_CREATE_TEXT");
                // Missing or empty text adds nothing. For an edit, the old row stays in place,
                // because the removal happens after this check.
                if (titleText == null || titleText.isEmpty()) {
                    return;
                }
                // Edit codes replace: the old row at insertPosition is removed, then the new one
                // is inserted at the same index.
                if (requestCode == 2) {
                    itemAdapter.removeItem(insertPosition);
                }
                itemAdapter.insertItem(insertPosition, DrawingItem.of(ContentItem.ofTitle(titleText), false));
                addContentLayout.setVisibility(View.GONE);
                break;
            case 3: // new body text
            case 4: // edited body text
                String bodyText = data.getStringExtra("EXTRA_CREATE_TEXT");
                if (bodyText == null || bodyText.isEmpty()) {
                    return;
                }
                if (requestCode == 4) {
                    itemAdapter.removeItem(insertPosition);
                }
                itemAdapter.insertItem(insertPosition, DrawingItem.of(ContentItem.ofBody(bodyText), false));
                addContentLayout.setVisibility(View.GONE);
                break;
            case 5: // new media
            case 6: // edited media
                // For an edit, the old media row is removed before the returned list is checked,
                // so choosing no media leaves the row removed.
                if (requestCode == 6) {
                    itemAdapter.removeItem(insertPosition);
                }
                ArrayList<Certificate> medias = (ArrayList<Certificate>)
                        data.getSerializableExtra("EXTRA_CHOOSE_MEDIA_FILES");
                if (medias.size() > 0) {
                    ArrayList<ContentItem> contents = new ArrayList<>();
                    for (Certificate media : medias) {
                        contents.add(ContentItem.ofMedia(media));
                    }
                    itemAdapter.insertItem(insertPosition, DrawingItem.of(ContentItem.ofArray(contents), false));
                    addContentLayout.setVisibility(View.GONE);
                }
                break;
            case 7: // items returned by the post preview
                @SuppressWarnings("unchecked")
                ArrayList<DrawingItem> editedItems = (ArrayList<DrawingItem>) data.getSerializableExtra("EXTRA_CREATE_ITEMS");
                // Returned rows are appended after the last row, not at insertPosition.
                if (editedItems.size() > 0) {
                    itemAdapter.insertItems(itemAdapter.getItemCount(), editedItems);
                    addContentLayout.setVisibility(View.GONE);
                }
                break;
            case 8: // chosen pins
                new BackgroundTask2(new BackgroundTask() {
                    @Override
                    public void run() {
                        // The id lookups run in the background. Ids that no longer resolve are
                        // skipped, and if none resolve nothing is inserted.
                        long[] pointIds = data.getLongArrayExtra("EXTRA_CHOOSE_POST_ITEMS");
                        final ArrayList<Pin> pins = new ArrayList<>();
                        for (long pointId: pointIds) {
                            Pin item = Pin.findById(pointId);
                            if (item != null) {
                                pins.add(item);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pins.size() == 0) {
                                    return;
                                }
                                // Chosen pins keep their order: with insertPosition 2 and pins A
                                // and B, A lands at 2 and B at 3. A local copy of the index is
                                // advanced, so the field keeps its value.
                                int insertPosition = CreatePostContentFragment.this.insertPosition;
                                for (Pin pin: pins) {
                                    CreatePostContentFragment.this.itemAdapter.insertItem(insertPosition, DrawingItem.of(ContentItem.ofPin(pin), false));
                                    insertPosition++;
                                }
                                addContentLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
                break;
            case 9: // created pin
                new BackgroundTask2(new BackgroundTask() {
                    @Override
                    public void run() {
                        // A missing or non-positive id ends the task without inserting anything.
                        long pinId = data.getLongExtra("EXTRA_CREATE_PIN", -1);
                        if (pinId <= 0) return;
                        final Pin pin = Pin.findById(pinId);
                        if (pin == null) return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int insertPosition = CreatePostContentFragment.this.insertPosition;
                                // Created pins are flagged isNew, so removing the row or leaving
                                // without saving deletes them again.
                                CreatePostContentFragment.this.itemAdapter.insertItem(insertPosition, DrawingItem.of(ContentItem.ofPin(pin), true));
                                addContentLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
                break;
            case 10: // edited pin
                new BackgroundTask2(new BackgroundTask() {
                    @Override
                    public void run() {
                        long pinId = data.getLongExtra("EXTRA_EDIT_PIN", -1);
                        if (pinId <= 0) return;
                        final Pin pin = Pin.findById(pinId);
                        if (pin == null) return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int insertPosition = CreatePostContentFragment.this.insertPosition;
                                // The replaced row's isNew flag carries over. A pin created here
                                // stays deletable, and a pin loaded from the post stays exempt.
                                boolean isNew = CreatePostContentFragment.this.items.get(insertPosition).isNew;
                                CreatePostContentFragment.this.itemAdapter.removeItem(insertPosition);
                                CreatePostContentFragment.this.itemAdapter.insertItem(insertPosition, DrawingItem.of(ContentItem.ofPin(pin), isNew));
                                addContentLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
                break;
            case 11: // chosen routes
                new BackgroundTask2(new BackgroundTask() {
                    @Override
                    public void run() {
                        long[] routeIds = data.getLongArrayExtra("EXTRA_CHOOSE_POST_ITEMS");
                        final ArrayList<Route> routes = new ArrayList<>();
                        for (long routeId: routeIds) {
                            Route route = Route.findById(routeId);
                            if (route != null) {
                                routes.add(route);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (routes.size() == 0) {
                                    return;
                                }
                                // Routes go in one after another from insertPosition, in the order
                                // they were chosen, as in the pin branch.
                                int insertPosition = CreatePostContentFragment.this.insertPosition;
                                for (Route route: routes) {
                                    CreatePostContentFragment.this.itemAdapter.insertItem(insertPosition, DrawingItem.of(ContentItem.ofRoute(route), false));
                                    insertPosition++;
                                }
                                addContentLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
                break;
            case 12: // created route
                new BackgroundTask2(new BackgroundTask() {
                    @Override
                    public void run() {
                        long routeId = data.getLongExtra("EXTRA_CREATE_ROUTE", -1);
                        if (routeId <= 0) return;
                        final Route route = Route.findById(routeId);
                        if (route == null) return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int insertPosition = CreatePostContentFragment.this.insertPosition;
                                // Created routes are flagged isNew, like created pins.
                                CreatePostContentFragment.this.itemAdapter.insertItem(insertPosition, DrawingItem.of(ContentItem.ofRoute(route), true));
                                addContentLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
                break;
            case 13: // edited route
                new BackgroundTask2(new BackgroundTask() {
                    @Override
                    public void run() {
                        long routeId = data.getLongExtra("EXTRA_EDIT_ROUTE", -1);
                        if (routeId <= 0) return;
                        final Route route = Route.findById(routeId);
                        if (route == null) return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int insertPosition = CreatePostContentFragment.this.insertPosition;
                                // Keeps the replaced row's isNew flag, as for edited pins.
                                boolean isNew = CreatePostContentFragment.this.items.get(insertPosition).isNew;
                                CreatePostContentFragment.this.itemAdapter.removeItem(insertPosition);
                                CreatePostContentFragment.this.itemAdapter.insertItem(insertPosition, DrawingItem.of(ContentItem.ofRoute(route), isNew));
                                addContentLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
                break;
            case 14: // chosen drawings
                new BackgroundTask2(new BackgroundTask() {
                    @Override
                    public void run() {
                        long[] drawingIds = data.getLongArrayExtra("EXTRA_CHOOSE_POST_ITEMS");
                        final ArrayList<Drawing> drawings = new ArrayList<>();
                        for (long drawingId: drawingIds) {
                            Drawing drawing = Drawing.findById(drawingId);
                            if (drawing != null) {
                                drawings.add(drawing);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (drawings.size() == 0) {
                                    return;
                                }
                                // Drawings are inserted consecutively from insertPosition, in the
                                // order they were chosen.
                                int insertPosition = CreatePostContentFragment.this.insertPosition;
                                for (Drawing drawing: drawings) {
                                    CreatePostContentFragment.this.itemAdapter.insertItem(insertPosition, DrawingItem.of(ContentItem.ofDrawing(drawing), false));
                                    insertPosition++;
                                }
                                addContentLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
                break;
            case 15: // created drawing
                new BackgroundTask2(new BackgroundTask() {
                    @Override
                    public void run() {
                        long drawingId = data.getLongExtra("EXTRA_CREATE_DRAWING", -1);
                        if (drawingId <= 0) return;
                        final Drawing drawing = Drawing.findById(drawingId);
                        if (drawing == null) return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int insertPosition = CreatePostContentFragment.this.insertPosition;
                                // Created drawings are flagged isNew, so leaving without saving
                                // deletes them.
                                CreatePostContentFragment.this.itemAdapter.insertItem(insertPosition, DrawingItem.of(ContentItem.ofDrawing(drawing), true));
                                addContentLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
                break;
            case 16: // new YouTube link
            case 17: // edited YouTube link
                // The text returned by the YouTube editor becomes the row's value; an empty result
                // adds nothing.
                String youtubeId = data.getStringExtra("EXTRA_CREATE_TEXT");
                if (youtubeId == null || youtubeId.isEmpty()) {
                    return;
                }
                if (requestCode == 17) {
                    itemAdapter.removeItem(insertPosition);
                }
                itemAdapter.insertItem(insertPosition, DrawingItem.of(ContentItem.ofYoutube(youtubeId), false));
                addContentLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void goBack() {
        // Checks run in this order. After a successful save, the result intent goes to the target
        // under 99 and the stack pops back to the target's class. Otherwise an open sliding panel
        // consumes back. Otherwise the exit confirmation appears unless posted is set. Only after
        // that does the fragment leave normally.
        if (resultIntent != null && getTargetFragment() instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment)getTargetFragment();
            baseFragment.sendResult(99, Activity.RESULT_OK, resultIntent);
            popTo(baseFragment.getClass());
            return;
        }
        if (slidingPanel.onBackPressed()) {
            return;
        }
        if (!posted) {
            showExitConfirm();
            return;
        }
        super.goBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, because the adapter and scaleView in onCreateView both
        // use it.
        screenConfig = new AutoScaler(requireContext(), 1080, 1920, 0);

        // Rows are loaded here, once per fragment instance, so a recreated view keeps the edited
        // list instead of reloading the post.
        loadItems();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen is held in portrait and the drawer locked closed while it is shown.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
        actionBar.clear();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setLeftButton(R.drawable.ic_basic_close_normal, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.checkMainThread();
                goBack();
            }
        });
        actionBar.setTitle(getString(R.string.title_edit_content), Gravity.CENTER, null);
        actionBar.setRightText(getString(R.string.confirm_save), getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save syncs the title from the field and requires a non-empty title, focusing the
                // field otherwise. It also requires at least one non-creator row before
                // submitting.
                boolean hasContent = false;
                for (DrawingItem item: items) {
                    if (!item.isCreator) {
                        hasContent = true;
                        break;
                    }
                }
                title = titleEditText.getFullText();
                if (title == null || title.isEmpty()) {
                    ToastHelper.makeToast(requireContext(), getString(R.string.msg_create_group_pin_title_required), 0).show();
                    titleEditText.requestFocus();
                    return;
                }
                if (!hasContent) {
                    ToastHelper.makeToast(requireContext(), getString(R.string.msg_post_content_create_warning), 0).show();
                    return;
                }
                // Cleared before submitting, so new rows are not deleted if the fragment is
                // destroyed while saving is in progress.
                saveOnDestroy = false;
                ThreadChecker.checkMainThread();
                submitPost();
            }
        });
        actionBar.refresh();

        View view = inflater.inflate(R.layout.fragment_create_post_content, container, false);
        scrollView = view.findViewById(R.id.nested_scroll_view);

        coverImage = view.findViewById(R.id.iv_cover);
        addCoverButton = view.findViewById(R.id.btn_add_cover);

        titleEditText = view.findViewById(R.id.et_title);
        creationDateText = view.findViewById(R.id.tv_creation_date);

        postInfoLayout = view.findViewById(R.id.ll_post_info);
        ratingInfoLayout = view.findViewById(R.id.ll_rating_info);

        addContentLayout = view.findViewById(R.id.ll_add_content);
        objectList = view.findViewById(R.id.rv_object_list);

        previewButton = view.findViewById(R.id.fl_preview);
        mapButton = view.findViewById(R.id.fl_map);
        topButton = view.findViewById(R.id.fl_top);

        slidingPanel = view.findViewById(R.id.post_sliding_up_panel);

        // A new post with no title gets the auto title, with ${USER} replaced by the group's name.
        // An edited post keeps its stored title.
        if (title == null) {
            title = getString(R.string.quick_post_auto_title).replace("${USER}", group.getName());
        }
        if (editingPost != null) {
            creationDateText.setText(TimeUtils.formatDate(editingPost.getCreatedAt(), "yyyy-MM-dd"));
        }
        // The placeholder shows when there is no cover, or when the loader reports it could not
        // display the cover.
        if (coverMedia == null || !imageLoader.displayObject(coverMedia, coverImage)) {
            coverImage.setImageResource(R.drawable.post_cover_place_holder);
        }
        titleEditText.setText(title);
        titleEditText.setLineRange(2, 4);

        // The adapter is rebuilt with each view over the same items list, so rows survive view
        // recreation.
        itemAdapter = new ItemAdapter(items, screenConfig);
        itemAdapter.setListener(itemListener);
        layoutManager = new LinearLayoutManager(getContext());
        objectList.setAdapter(itemAdapter);
        objectList.setLayoutManager(layoutManager);
        dragHelper.attachToRecyclerView(objectList);

        addCoverButton.setOnClickListener(clickListener);
        previewButton.setOnClickListener(clickListener);
        mapButton.setOnClickListener(clickListener);
        topButton.setOnClickListener(clickListener);
        addContentLayout.setOnClickListener(clickListener);
        titleEditText.setOnFocusChangeListener(focusListener);

        slidingPanel.addPanelSlideListener(slideListener);
        slidingPanel.setListener(panelListener);

        // Member updates arrive through loadListener, and onResume asks for a fresh list through
        // the same listener.
        GroupApi.observeMembers(owner, loadListener);

        // Members loaded before this view existed are checked again so the panel gets its user
        // member. The match uses the group's id, as in refreshMembers.
        if (members.size() > 0) {
            for (Member member : members.values()) {
                if (member.getId() == group.getId()) {
                    slidingPanel.setUserMember(member);
                }
            }
        }
        // The add-content row shows only for an empty list, when there is no row to insert after.
        addContentLayout.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);

        // A post that was open in the panel when the previous view was destroyed is shown again,
        // with the action bar visible as for an anchored panel.
        if (pendingPost != null) {
            slidingPanel.showAnchoredPost(pendingPost, members.values());
            pendingPost = null;
            getActionBar().show();
        }
        // Only the creation date is shown; the post info and rating blocks stay hidden on this
        // screen.
        creationDateText.setVisibility(View.VISIBLE);
        postInfoLayout.setVisibility(View.GONE);
        ratingInfoLayout.setVisibility(View.GONE);

        screenConfig.scaleView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // When the screen closes without Save being pressed, items created here are deleted again.
        // Save clears saveOnDestroy before submitting and a failed save sets it again, so those items are kept only once saving goes on.
        if (saveOnDestroy) {
            releaseItems();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The selection refers to holders of the view being destroyed. It is cleared, and its
        // highlight and scale are reset, before those views go.
        if (selectedHolder != null) {
            setItemBackgrounds(null, selectedHolder);
            if (selectedItem != null) {
                selectedItem.modified = false;
                itemAdapter.notifyDataSetChanged();
            }
            selectedItem = null;
            selectedHolder = null;
        }
        // The panel's current post is remembered as pendingPost, so onCreateView can show it
        // again.
        if (!slidingPanel.isHidden()) {
            pendingPost = slidingPanel.getCurrentPost();
        }
        slidingPanel.removePanelSlideListener(slideListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Members are refreshed each time the screen resumes, and all rows are rebound.
        GroupApi.refreshMembers(owner, loadListener);
        itemAdapter.notifyDataSetChanged();
    }
}
