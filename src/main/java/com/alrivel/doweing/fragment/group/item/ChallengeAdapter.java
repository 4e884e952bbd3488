/*
 * Renders a challenge detail screen as one vertical list of mixed rows. Each SharingItem's type
 * ordinal becomes the view type, and onCreateViewHolder maps it back through the same enum to
 * inflate and scale the matching layout. onBindViewHolder fills a row only when both the holder
 * class and the item class match. Rows that hold their own lists (collections, bingo sections,
 * image grids, videos) each own a nested adapter created once in the holder; binding only swaps
 * that adapter's data. User actions from every level end up in a single ChallengeListener, and
 * each call site checks it for null. The scaler and image loader are set up when an adapter is
 * attached to its RecyclerView, which must happen before views are created or bound.
 */
package com.alrivel.doweing.fragment.group.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.AchievementCache;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.fragment.group.clustering.ClusterNode;
import com.alrivel.doweing.fragment.group.clustering.MissionItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNCropRelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Outer adapter over a caller-owned list of SharingItem rows. It holds the list by reference and
 * never calls notify itself, so the caller must report changes after editing the list.
 */
public class ChallengeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks the host screen implements. The nested adapters do not call this directly; their
     * own listeners are wired in onBindViewHolder or onCreateViewHolder and forward here.
     */
    public interface ChallengeListener {
        void onCollectibleClick(MissionProxy mission);
        void onCollectiblesClick(List<MissionProxy> missions);
        void onAchievementsClick(List<AchievementCache> achievements);
        void onPhotoClick(@NonNull Certificate photo);
        void onPhotoItemClick(Certificate[] covers, Certificate cover);
        void onGroupClick(com.alrivel.doweing.challenge.CommentItem comment);
        void onMoreCommentsClick();
        /**
         * The boolean result controls the input box: true clears the typed text, and false leaves
         * it so the user can retry.
         */
        boolean onSendComment(String message);
    }

    /**
     * Assigned as passed in the constructor and read on every count, type and bind call. Replacing
     * or editing it without notifying the adapter leaves the RecyclerView out of step.
     */
    private List<SharingItem> items;
    private ChallengeListener listener;

    /**
     * Null until onAttachedToRecyclerView runs. onCreateViewHolder dereferences it, so views
     * cannot be created before the adapter is attached.
     */
    private AutoScaler layoutScaler;
    /**
     * Stays null when the RecyclerView is in edit mode. Every image bind checks for null and falls
     * back to a local drawable.
     */
    private ImageLoaderManager imageLoader;

    public ChallengeAdapter(List<SharingItem> items, ChallengeListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is used as the view type, and onCreateViewHolder reverses it with
        // values()[viewType]. The two must use the same enum, and any new constant needs a case
        // there or no holder is built.
        return items.get(position).type.ordinal();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // A fresh scaler is built on each attach with the same arguments the nested adapters use,
        // so all rows scale alike.
        layoutScaler = new AutoScaler(recyclerView.getContext(), 1080, 1920, 0);
        // isInEditMode is true in the layout preview. There the singleton is never fetched, and
        // rows show their fallback drawables.
        if (!recyclerView.isInEditMode()) {
            imageLoader = ImageLoaderManager.getInstance();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch checks holder and item together. If a holder was created for one type and the
        // item at that position is another, no branch matches and the holder keeps its old
        // content.
        SharingItem item = items.get(position);
        if (holder instanceof NavigationHolder && item instanceof SharingItem.NavigationItem) {
            NavigationHolder navigationHolder = (NavigationHolder) holder;
            SharingItem.NavigationItem navigationItem = (SharingItem.NavigationItem) item;

            navigationHolder.titleText.setText(navigationItem.label);
            // With no action the action text is hidden. Because recycled holders can come from a
            // row that had an action, the else branch makes it visible again.
            if (navigationItem.action == null) {
                navigationHolder.actionText.setVisibility(View.GONE);
            } else {
                navigationHolder.actionText.setText(navigationItem.action.getLabel());
                // The click hands both the tapped view and the whole navigation item to the
                // action's bindView, so the action decides what to do.
                navigationHolder.actionText.setOnClickListener(view -> navigationItem.action.bindView(view, navigationItem));
                navigationHolder.actionText.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof CollectionsHolder && item instanceof SharingItem.CollectionItem) {
            CollectionsHolder collectionsHolder = (CollectionsHolder) holder;
            SharingItem.CollectionItem collectionItem = (SharingItem.CollectionItem) item;

            // setItems replaces the inner list and calls notifyDataSetChanged. The click listener
            // is rebuilt on every bind, and each click goes through the outer listener field,
            // checked at click time.
            collectionsHolder.collectionAdapter.setItems(collectionItem.missions);
            collectionsHolder.collectionAdapter.setListener(mission -> {
                if (listener != null) {
                    listener.onCollectibleClick(mission);
                }
            });
        }
        else if (holder instanceof BingoCollectionHolder && item instanceof SharingItem.BingoCollectionItem) {
            BingoCollectionHolder bingoHolder = (BingoCollectionHolder) holder;
            SharingItem.BingoCollectionItem bingoItem = (SharingItem.BingoCollectionItem) item;

            // Each cluster node becomes one cell in the inner bingo adapter.
            List<ClusterNode<MissionItem>> sections = bingoItem.bingoCard.getNodes();
            SharingItem.BingoCollectionItem.BingoChecker checker = bingoItem.checker;
            // Compact mode is chosen only when a checker exists and reports completion. A null
            // checker always gives the full layout with bingo markers.
            boolean compact = checker != null && checker.isComplete();
            bingoHolder.bingoAdapter.setSections(sections, compact);
            // An anonymous listener forwards both single-mission and whole-section clicks to the
            // outer listener. Each one checks for null when it fires.
            bingoHolder.bingoAdapter.setListener(new BingoAdapter.BingoClickListener() {
                @Override
                public void onItemClick(MissionProxy mission) {
                    if (listener != null) {
                        listener.onCollectibleClick(mission);
                    }
                }

                @Override
                public void onItemsClick(List<MissionProxy> missions) {
                    if (listener != null) {
                        listener.onCollectiblesClick(missions);
                    }
                }
            });
        }
        else if (holder instanceof AchievementHolder && item instanceof SharingItem.AchievementsItem) {
            AchievementHolder achievementHolder = (AchievementHolder) holder;
            SharingItem.AchievementsItem achievementsItem = (SharingItem.AchievementsItem) item;

            // The title is a fixed literal. Tapping it passes the item's whole achievements list,
            // read when the click happens.
            achievementHolder.titleText.setText("成就");
            achievementHolder.titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onAchievementsClick(achievementsItem.achievements);
                    }
                }
            });
        }
        else if (holder instanceof CertificateHolder && item instanceof SharingItem.CertificateItem) {
            CertificateHolder certificateHolder = (CertificateHolder) holder;
            SharingItem.CertificateItem certificateItem = (SharingItem.CertificateItem) item;

            // Fixed title again. A tap passes the item's single cover certificate to onPhotoClick.
            certificateHolder.titleText.setText("證書");
            certificateHolder.titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onPhotoClick(certificateItem.cover);
                    }
                }
            });
        }
        else if (holder instanceof DescriptionHolder && item instanceof SharingItem.DescriptionItem) {
            DescriptionHolder descriptionHolder = (DescriptionHolder) holder;
            SharingItem.DescriptionItem descriptionItem = (SharingItem.DescriptionItem) item;

            descriptionHolder.descriptionText.setText(descriptionItem.text);
        } else if (holder instanceof ImageItemsHolder && item instanceof SharingItem.ImageItemsItem) {
            ImageItemsHolder imageItemsHolder = (ImageItemsHolder) holder;
            SharingItem.ImageItemsItem imageItemsItem = (SharingItem.ImageItemsItem) item;

            // The cover count picks the layout. With 2 or more covers, the inner grid shows them
            // all and the single-cover views are hidden. With 1 cover, the grid is emptied and the
            // single cover and title show. With 0 covers, the single view shows the default image,
            // an empty title and no click handler.
            if (imageItemsItem.covers.size() > 1) {
                imageItemsHolder.cover.setVisibility(View.GONE);
                imageItemsHolder.titleText.setVisibility(View.GONE);
                imageItemsHolder.imageAdapter.setItems(imageItemsItem.covers, imageItemsItem.titles);
            } else {
                // Two new empty lists are handed over so a recycled holder does not keep showing a
                // previous row's grid under the single cover.
                imageItemsHolder.imageAdapter.setItems(new ArrayList<>(), new ArrayList<>());

                // Only an exactly-one list yields a value; here size is 0 or 1, so 0 gives a null
                // cover.
                Certificate cover = imageItemsItem.covers.size() == 1 ? imageItemsItem.covers.get(0) : null;
                // The title is taken only when exactly one title exists. With one cover but zero
                // titles, the text is empty.
                String title = imageItemsItem.titles.size() == 1 ? imageItemsItem.titles.get(0) : "";

                // Three cases fall back to the default image: no cover, no loader, or displayItem
                // returning false. Short-circuit order means displayItem is called only with a
                // non-null cover and loader.
                if (cover == null || imageLoader == null ||
                        !imageLoader.displayItem(cover, imageItemsHolder.cover)) {
                    imageItemsHolder.cover.setImageResource(R.drawable.default_image_background);
                }

                imageItemsHolder.titleText.setText(title);
                // Setting a null listener when there is no cover removes any handler left from a
                // recycled row.
                imageItemsHolder.cover.setOnClickListener(cover != null ? new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // The single cover is wrapped in a one-element array so the host gets
                            // the same shape as a tap in the multi-image grid, where the array
                            // holds every photo.
                            listener.onPhotoItemClick(
                                    new Certificate[]{cover},
                                    cover);
                        }
                    }
                } : null);
                imageItemsHolder.cover.setVisibility(View.VISIBLE);
                imageItemsHolder.titleText.setVisibility(View.VISIBLE);
            }
        }
        else if (holder instanceof GroupHolder && item instanceof SharingItem.GroupInfoItem) {
            GroupHolder groupHolder = (GroupHolder) holder;
            SharingItem.GroupInfoItem groupItem = (SharingItem.GroupInfoItem) item;

            // Same fallback pattern as the cover: a null group, a missing loader or a failed
            // display leaves the guest avatar.
            if (groupItem.group == null || imageLoader == null ||
                    !imageLoader.displayItem(groupItem.group, groupHolder.avatar)) {
                groupHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
            }

            groupHolder.titleText.setText(groupItem.groupName);
            groupHolder.descriptionText.setText(groupItem.groupDescription);
        }
        else if (holder instanceof VideoHolder && item instanceof SharingItem.VideoItem) {
            VideoHolder videoHolder = (VideoHolder) holder;
            SharingItem.VideoItem videoItem = (SharingItem.VideoItem) item;

            // The inner video adapter takes the list as given and refreshes completely.
            videoHolder.videoAdapter.setUrls(videoItem.urls);
        }
        else if (holder instanceof AddCommentHolder && item instanceof SharingItem.AddCommentItem) {
            AddCommentHolder addCommentHolder = (AddCommentHolder) holder;
            SharingItem.AddCommentItem addCommentItem = (SharingItem.AddCommentItem) item;
            // A null author, or an author with no avatar, both lead to the guest avatar below.
            GroupInfo author = addCommentItem.author;
            Certificate icon = author != null ? author.getAvatar() : null;

            if (icon == null || imageLoader == null || !imageLoader
                    .displayItem(icon, addCommentHolder.avatar)) {
                addCommentHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
            }

            // The input text is read when the button is tapped, not at bind time. Without a
            // listener nothing is sent and the text stays.
            addCommentHolder.sendButton.setOnClickListener(view -> {
                if (listener != null && listener.onSendComment(addCommentHolder.commentInput.getText().toString())) {
                    addCommentHolder.commentInput.setText("");
                }
            });
        }
        else if (holder instanceof CommentHolder && item instanceof SharingItem.CommentItem) {
            CommentHolder commentHolder = (CommentHolder) holder;
            SharingItem.CommentItem commentItem = (SharingItem.CommentItem) item;
            GroupInfo author = commentItem.author;
            Certificate icon = author != null ? author.getAvatar() : null;

            if (icon == null || imageLoader == null || !imageLoader
                    .displayItem(icon, commentHolder.avatar)) {
                commentHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
            }
            // A missing author gives an empty name, so text from a recycled row is overwritten.
            String name = author != null ? author.getName() : "";
            Context context = commentHolder.itemView.getContext();
            commentHolder.nameText.setText(name);
            // The relative-time string comes from the attachment's creation time and this row's
            // context.
            commentHolder.timeText.setText(TimeUtils.formatRelativeTime(context,
                    commentItem.attachments.getCreatedTime()));
            commentHolder.contentText.setText(commentItem.attachments.getContent());
            // The more button is forced visible on each bind, since recycled views may carry any
            // earlier visibility.
            commentHolder.moreButton.setVisibility(View.VISIBLE);
            commentHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The fully qualified name tells the challenge package's CommentItem apart
                        // from SharingItem.CommentItem. The attachment is cast to it at click
                        // time.
                        listener.onGroupClick((com.alrivel.doweing.challenge.CommentItem) commentItem.attachments);
                    }
                }
            });
        }
        else if (holder instanceof MoreCommentHolder) {
            // Here only the holder type is checked first. The item check sits inside, so a
            // mismatched item leaves the recycled row's old click handler in place.
            if (item instanceof SharingItem.MoreCommentItem) {
                MoreCommentHolder moreCommentHolder = (MoreCommentHolder) holder;
                moreCommentHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The outer listener is named through ChallengeAdapter.this and read when
                        // the click happens, so a later change to the field takes effect.
                        if (ChallengeAdapter.this.listener != null) {
                            ChallengeAdapter.this.listener.onMoreCommentsClick();
                        }
                    }
                });
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder viewHolder = null;

        // Reverses getItemViewType. viewType must be a valid ordinal of SharingItemType, or
        // values() indexing throws.
        switch (SharingItem.SharingItemType.values()[viewType]) {
            case ACHIEVEMENTS:
                View achievementsView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_challenge_achievements, parent, false);
                // Each inflated row is scaled once here, at creation, never during bind, so
                // recycled rows keep their scaled sizes.
                layoutScaler.scaleView(achievementsView);
                viewHolder = new AchievementHolder(achievementsView);
                break;
            case CERTIFICATE:
                View certificateView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_challenge_certificate, parent, false);
                layoutScaler.scaleView(certificateView);
                viewHolder = new CertificateHolder(certificateView);
                break;
            // Bingo sections reuse the collections layout, which has the same inner rv_items list,
            // but get a holder with the bingo adapter instead.
            case BINGO_COLLECTION:
                View bingoCollectionView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_challenge_collections, parent, false);
                layoutScaler.scaleView(bingoCollectionView);
                viewHolder = new BingoCollectionHolder(bingoCollectionView);
                break;
            case DESCRIPTION:
                View descriptionView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_challenge_description, parent, false);
                layoutScaler.scaleView(descriptionView);
                viewHolder = new DescriptionHolder(descriptionView);
                break;
            case IMAGE_ITEMS:
                View imageItemsView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_challenge_image_items, parent, false);
                layoutScaler.scaleView(imageItemsView);
                // The image grid's click callback is fixed at creation and forwards covers and the
                // tapped cover to the outer listener, checking for null on each tap.
                viewHolder = new ImageItemsHolder(imageItemsView,
                        (covers, cover) -> {
                            if (listener != null) {
                                listener.onPhotoItemClick(covers, cover);
                            }
                        });
                break;
            case COLLECTION:
                View collectionView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_challenge_collections, parent, false);
                layoutScaler.scaleView(collectionView);
                viewHolder = new CollectionsHolder(collectionView);
                break;
            case NAVIGATION:
                View navigationView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_challenge_navigation, parent, false);
                layoutScaler.scaleView(navigationView);
                viewHolder = new NavigationHolder(navigationView);
                break;
            case GROUP:
                View groupView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_challenge_group, parent, false);
                layoutScaler.scaleView(groupView);
                viewHolder = new GroupHolder(groupView);
                break;
            case VIDEO:
                View videoView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_challenge_video, parent, false);
                layoutScaler.scaleView(videoView);
                viewHolder = new VideoHolder(videoView);
                break;
            // The placeholder row is inflated and scaled, but no branch binds it.
            case PLACEHOLDER:
                View placeholderView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_challenge_placeholder, parent, false);
                layoutScaler.scaleView(placeholderView);
                viewHolder = new PlaceholderHolder(placeholderView);
                break;
            // The three comment row types inflate layouts shared with the group pin screen. Their
            // holders look up views by the ids those layouts define.
            case ADD_COMMENT:
                View commentView1 = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_group_pin_sliding_up_item3, parent, false);
                layoutScaler.scaleView(commentView1);
                viewHolder = new AddCommentHolder(commentView1);
                break;
            case COMMENT:
                View commentView2 = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_group_pin_sliding_up_item4, parent, false);
                layoutScaler.scaleView(commentView2);
                viewHolder = new CommentHolder(commentView2);
                break;
            case MORE_COMMENT:
                View commentView3 = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_group_pin_sliding_up_item5, parent, false);
                layoutScaler.scaleView(commentView3);
                viewHolder = new MoreCommentHolder(commentView3);
                break;
        }

        // Stays null only when the switch matched no constant.
        return viewHolder;
    }

    /**
     * Caches the title and optional action text views so binds skip findViewById.
     */
    static class NavigationHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView actionText;

        NavigationHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.txt_title);
            actionText = itemView.findViewById(R.id.txt_action);
        }
    }

    static class AchievementHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        AchievementHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.txt_title);
        }
    }

    static class CertificateHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        CertificateHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.txt_title);
        }
    }

    static class DescriptionHolder extends RecyclerView.ViewHolder {
        TextView descriptionText;

        DescriptionHolder(@NonNull View itemView) {
            super(itemView);
            descriptionText = itemView.findViewById(R.id.txt_description);
        }
    }

    /**
     * Creates its inner adapter once and installs it on the row's rv_items list. Later binds only
     * call setItems on it.
     */
    static class CollectionsHolder extends RecyclerView.ViewHolder {
        CollectionAdapter collectionAdapter;

        CollectionsHolder(@NonNull View itemView) {
            super(itemView);
            RecyclerView collectionRecycler = itemView.findViewById(R.id.rv_items);
            collectionRecycler.setAdapter(collectionAdapter = new CollectionAdapter());
        }
    }

    /**
     * Same setup as CollectionsHolder, but the inner list gets a BingoAdapter.
     */
    static class BingoCollectionHolder extends RecyclerView.ViewHolder {
        BingoAdapter bingoAdapter;

        BingoCollectionHolder(@NonNull View itemView) {
            super(itemView);
            RecyclerView bingoRecycler = itemView.findViewById(R.id.rv_items);
            bingoRecycler.setAdapter(bingoAdapter = new BingoAdapter());
        }
    }

    /**
     * One layout holds both a single-cover view and a grid. The bind shows one and hides or
     * empties the other.
     */
    static class ImageItemsHolder extends RecyclerView.ViewHolder {
        FNCropImageView cover;
        TextView titleText;
        ImageItemsAdapter imageAdapter;

        ImageItemsHolder(@NonNull View itemView, ImageItemsAdapter.ImageItemClickListener clickListener) {
            super(itemView);
            RecyclerView imageRecycler = itemView.findViewById(R.id.rv_items);
            cover = itemView.findViewById(R.id.img_single_cover);
            titleText = itemView.findViewById(R.id.txt_single_title);

            // The crop shape is set once per holder, here in the constructor, rather than on every
            // bind.
            cover.setRoundRectCrop(0.0f, 0.0f, 1.0f, 1.0f, .0244f, .0536f,
                    Path.Direction.CW);
            // The click callback from onCreateViewHolder is passed to the grid adapter at
            // construction, so grid taps reach the outer listener.
            imageRecycler.setAdapter(imageAdapter = new ImageItemsAdapter(clickListener));
        }
    }

    static class GroupHolder extends RecyclerView.ViewHolder {
        FNCropImageView avatar;
        TextView titleText;
        TextView descriptionText;

        GroupHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.img_avatar);
            titleText = itemView.findViewById(R.id.txt_title);
            descriptionText = itemView.findViewById(R.id.txt_description);

            // The avatar's circle crop is set once at holder creation.
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    static class VideoHolder extends RecyclerView.ViewHolder {
        VideoListAdapter videoAdapter;

        VideoHolder(@NonNull View itemView) {
            super(itemView);
            RecyclerView videoRecycler = itemView.findViewById(R.id.rv_items);
            videoRecycler.setAdapter(videoAdapter = new VideoListAdapter());
        }
    }

    static class AddCommentHolder extends RecyclerView.ViewHolder {
        FNCropImageView avatar;
        EditText commentInput;
        ImageView sendButton;

        AddCommentHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.img_comment_avatar);
            commentInput = itemView.findViewById(R.id.et_comment);
            sendButton = itemView.findViewById(R.id.img_send);
            // The input's direct parent is made focusable in touch mode, which lets that container
            // take focus in touch mode.
            ViewGroup viewGroup = (ViewGroup) commentInput.getParent();
            viewGroup.setFocusableInTouchMode(true);
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    static class CommentHolder extends RecyclerView.ViewHolder {
        FNCropImageView avatar;
        TextView nameText;
        TextView timeText;
        TextView contentText;
        ImageView moreButton;

        CommentHolder(View itemView) {
            super(itemView);
            LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.main_layout);
            avatar = itemView.findViewById(R.id.img_comment_avatar);
            nameText = itemView.findViewById(R.id.txt_member_name);
            timeText = itemView.findViewById(R.id.txt_comment_time);
            contentText = itemView.findViewById(R.id.txt_comment_content);
            moreButton = itemView.findViewById(R.id.img_more);

            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    static class MoreCommentHolder extends RecyclerView.ViewHolder {
        /**
         * The whole row's root layout is the click target for loading more comments.
         */
        LinearLayout mainLayout;

        MoreCommentHolder(View itemView) {
            super(itemView);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.main_layout);
        }
    }

    static class PlaceholderHolder extends RecyclerView.ViewHolder {
        PlaceholderHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Inner adapter showing one round cell per mission. Status, image tint and count all depend on
     * whether the mission has a start time.
     */
    static class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CollectionItemHolder> {

        interface CollectionClickListener {
            void onItemClick(MissionProxy mission);
        }

        private CollectionClickListener listener;

        private AutoScaler layoutScaler;
        private ImageLoaderManager imageLoader;

        /**
         * Null until setItems runs, and getItemCount dereferences it. The outer bind calls
         * setItems before the inner list asks for a count after the notify.
         */
        private List<MissionProxy> items;

        void setListener(CollectionClickListener listener) {
            this.listener = listener;
        }

        void setItems(List<MissionProxy> items) {
            this.items = items;
            // Full refresh, so every visible cell is rebound with the new missions.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            // Created on attach, the same as in the outer adapter. The holder constructor sets
            // this adapter on its list, which attaches it before any cell is inflated.
            layoutScaler = new AutoScaler(recyclerView.getContext(), 1080, 1920, 0);
            if (!recyclerView.isInEditMode()) {
                imageLoader = ImageLoaderManager.getInstance();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull CollectionItemHolder holder, int position) {
            Context context = holder.itemView.getContext();
            MissionProxy item = items.get(position);
            // Status is 1 when the mission has a start time and 0 otherwise. For example, a
            // mission with a start time gets the status-1 stroke and colour and an untinted image.
            int status = item.getStartTime() != null ? 1 : 0;

            switch (status) {
                case 0:
                    holder.cover.setBackgroundResource(R.drawable.oval_stroke_8_collection_status_0);

                    // Saturation 0 makes the ColorMatrix draw the image in grayscale. The other
                    // branches clear the filter because recycled cells may still carry it.
                    ColorMatrix colorMatrix = new ColorMatrix();
                    colorMatrix.setSaturation(0);

                    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
                    holder.image.setColorFilter(colorFilter);
                    holder.countText.setTextColor(context.getResources().getColor(R.color.dw_collection_status_0));
                    break;
                case 1:
                    holder.cover.setBackgroundResource(R.drawable.oval_stroke_8_collection_status_1);
                    holder.image.clearColorFilter();
                    holder.countText.setTextColor(context.getResources().getColor(R.color.dw_collection_status_1));
                    break;
                case 2:
                    holder.cover.setBackgroundResource(R.drawable.oval_stroke_8_collection_status_2);
                    holder.image.clearColorFilter();
                    holder.countText.setTextColor(context.getResources().getColor(R.color.dw_collection_status_2));
                    break;
                default:
                    holder.cover.setBackgroundResource(R.drawable.oval_stroke_8_collection_status_3);
                    holder.image.clearColorFilter();
                    holder.countText.setTextColor(context.getResources().getColor(R.color.dw_collection_status_3));
            }

            // Image fallback: a null image, a missing loader, or displayItem returning false shows
            // the default background.
            if (item.getImage() == null || imageLoader == null ||
                    !imageLoader.displayItem(item.getImage(), holder.image)) {
                holder.image.setImageResource(R.drawable.default_image_background);
            }
            // The count is always out of 1, so it reads "1/1" for a started mission and "0/1"
            // otherwise. Locale.ENGLISH keeps the digits ASCII on every device.
            holder.countText.setText(String.format(Locale.ENGLISH, "%d/%d",
                    item.getStartTime() != null ? 1 : 0,
                    1));
            holder.titleText.setText(item.getTitle());
            // The lambda captures this position's mission, so a tap reports the mission bound
            // last, not one read later from the list.
            holder.cover.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            });
        }

        @NonNull
        @Override
        public CollectionItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.adapter_challenge_collection, parent, false);

            layoutScaler.scaleView(itemView);
            return new CollectionItemHolder(itemView);
        }

        static class CollectionItemHolder extends RecyclerView.ViewHolder {
            View cover;
            FNCropRelativeLayout coverLayout;
            ImageView image;
            TextView countText;
            TextView titleText;

            public CollectionItemHolder(@NonNull View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.view_cover);
                coverLayout = itemView.findViewById(R.id.rl_cover);
                image = itemView.findViewById(R.id.img_cover);
                countText = itemView.findViewById(R.id.txt_count);
                titleText = itemView.findViewById(R.id.txt_title);

                // The cover layout's circle crop is applied once at holder creation.
                coverLayout.setCircleCrop(.5f, .5f, .5f, Path.Direction.CW);
            }
        }
    }

    /**
     * Inner adapter for bingo sections. Each cell summarises one cluster node, with a progress
     * count, and in compact mode it lists up to three mission titles.
     */
    static class BingoAdapter extends RecyclerView.Adapter<BingoAdapter.BingoItemHolder> {

        interface BingoClickListener {
            void onItemClick(MissionProxy mission);
            void onItemsClick(List<MissionProxy> missions);
        }

        private BingoClickListener listener;

        private AutoScaler layoutScaler;
        private ImageLoaderManager imageLoader;

        /**
         * Set only through setSections, which must run before the list asks for a count, since
         * getItemCount dereferences it.
         */
        private List<ClusterNode<MissionItem>> sections;
        /**
         * Applies to every cell. When true, cells show text rows in place of the four bingo marker
         * images.
         */
        private boolean compact;

        void setListener(BingoClickListener listener) {
            this.listener = listener;
        }

        void setSections(List<ClusterNode<MissionItem>> sections, boolean compact) {
            this.sections = sections;
            this.compact = compact;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            layoutScaler = new AutoScaler(recyclerView.getContext(), 1080, 1920, 0);
            if (!recyclerView.isInEditMode()) {
                imageLoader = ImageLoaderManager.getInstance();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull BingoItemHolder holder, int position) {
            Context context = holder.itemView.getContext();
            ClusterNode<MissionItem> section = sections.get(position);
            List<MissionItem> items = section.getItems();
            // Progress counts the selected items in the section. For example, 3 items with 2
            // selected give progress 2, the status-2 stroke and colour, and the count "2/3". Any
            // progress of 3 or more uses the default branch.
            int progress = 0;

            for (MissionItem item : items) {
                if (item.isSelected()) progress++;
            }
            // Title and reward image come from the section's first item, so each section must have
            // at least one item.
            String title = items.get(0).getLabel();
            Certificate cover = items.get(0).getReward();

            // Progress 0 grays the image with a saturation-0 filter. Every other case clears the
            // filter so recycled cells regain colour.
            switch (progress) {
                case 0:
                    holder.cover.setBackgroundResource(R.drawable.oval_stroke_8_collection_status_0);

                    ColorMatrix colorMatrix = new ColorMatrix();
                    colorMatrix.setSaturation(0);

                    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
                    holder.image.setColorFilter(colorFilter);
                    holder.countText.setTextColor(context.getResources().getColor(R.color.dw_collection_status_0));
                    break;
                case 1:
                    holder.cover.setBackgroundResource(R.drawable.oval_stroke_8_collection_status_1);
                    holder.image.clearColorFilter();
                    holder.countText.setTextColor(context.getResources().getColor(R.color.dw_collection_status_1));
                    break;
                case 2:
                    holder.cover.setBackgroundResource(R.drawable.oval_stroke_8_collection_status_2);
                    holder.image.clearColorFilter();
                    holder.countText.setTextColor(context.getResources().getColor(R.color.dw_collection_status_2));
                    break;
                default:
                    holder.cover.setBackgroundResource(R.drawable.oval_stroke_8_collection_status_3);
                    holder.image.clearColorFilter();
                    holder.countText.setTextColor(context.getResources().getColor(R.color.dw_collection_status_3));
            }

            // Same image fallback chain as the collection cells, using the first item's reward as
            // the cover.
            if (cover == null || imageLoader == null ||
                    !imageLoader.displayItem(cover, holder.image)) {
                holder.image.setImageResource(R.drawable.default_image_background);
            }
            holder.countText.setText(String.format(Locale.ENGLISH, "%d/%d",
                    progress,
                    items.size()));
            holder.titleText.setText(title);

            // Compact mode hides all four markers and fills three fixed text slots from the first
            // three items. Slots past the item count become INVISIBLE, which keeps their space.
            // For example, 2 items fill slots 1 and 2 and hide slot 3, and items after the third
            // are not listed.
            if (compact) {
                holder.bingoTop.setVisibility(View.GONE);
                holder.bingoLeft.setVisibility(View.GONE);
                holder.bingoBottom.setVisibility(View.GONE);
                holder.bingoRight.setVisibility(View.GONE);

                if (items.size() > 0) {
                    MissionProxy mission = items.get(0).getMission();

                    holder.content1Text.setText(mission.getTitle());
                    // The selected state follows whether that mission has a start time, so a
                    // drawable selector on the text can style started missions.
                    holder.content1Text.setSelected(mission.getStartTime() != null);
                    // Each slot's click reports only its own mission. The whole-cover click below
                    // reports the full section.
                    holder.content1Text.setOnClickListener(view -> {
                        if (listener != null) {
                            listener.onItemClick(mission);
                        }
                    });
                    holder.content1Text.setVisibility(View.VISIBLE);
                } else {
                    holder.content1Text.setVisibility(View.INVISIBLE);
                }

                if (items.size() > 1) {
                    MissionProxy mission = items.get(1).getMission();

                    holder.content2Text.setText(mission.getTitle());
                    holder.content2Text.setSelected(mission.getStartTime() != null);
                    holder.content2Text.setOnClickListener(view -> {
                        if (listener != null) {
                            listener.onItemClick(mission);
                        }
                    });
                    holder.content2Text.setVisibility(View.VISIBLE);
                } else {
                    holder.content2Text.setVisibility(View.INVISIBLE);
                }

                if (items.size() > 2) {
                    MissionProxy mission = items.get(2).getMission();

                    holder.content3Text.setText(mission.getTitle());
                    holder.content3Text.setSelected(mission.getStartTime() != null);
                    holder.content3Text.setOnClickListener(view -> {
                        if (listener != null) {
                            listener.onItemClick(mission);
                        }
                    });
                    holder.content3Text.setVisibility(View.VISIBLE);
                } else {
                    holder.content3Text.setVisibility(View.INVISIBLE);
                }
            } else {
                // The full layout hides the three text slots. Each marker is shown only when the
                // section has some selected item and that marker's own side check on the section
                // returns true.
                holder.content1Text.setVisibility(View.GONE);
                holder.content2Text.setVisibility(View.GONE);
                holder.content3Text.setVisibility(View.GONE);

                boolean isBingo = section.hasSelectedItem();

                holder.bingoTop.setVisibility(isBingo && section.isTopSelected() ? View.VISIBLE : View.GONE);
                holder.bingoLeft.setVisibility(isBingo && section.isLeftSelected() ? View.VISIBLE : View.GONE);
                holder.bingoBottom.setVisibility(isBingo && section.isRightSelected() ? View.VISIBLE : View.GONE);
                holder.bingoRight.setVisibility(isBingo && section.isBottomSelected() ? View.VISIBLE : View.GONE);
            }
            // The mission list is built when the cover is tapped, from the items captured at bind
            // time, and sized to match them.
            holder.cover.setOnClickListener(view -> {
                ArrayList<MissionProxy> missions = new ArrayList<>(items.size());

                for (MissionItem item : items) {
                    missions.add(item.getMission());
                }
                if (listener != null) {
                    listener.onItemsClick(missions);
                }
            });
        }

        @NonNull
        @Override
        public BingoItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.adapter_challenge_bingo_collection, parent, false);

            // Turning off child clipping on the parent list lets cell content draw past the cell's
            // own bounds.
            parent.setClipChildren(false);
            layoutScaler.scaleView(itemView);
            return new BingoItemHolder(itemView);
        }

        /**
         * Caches every view a bingo cell uses, including four marker images and three text slots.
         */
        static class BingoItemHolder extends RecyclerView.ViewHolder {
            View cover;
            FNCropRelativeLayout coverLayout;
            ImageView image;
            ImageView bingoTop;
            ImageView bingoLeft;
            ImageView bingoBottom;
            ImageView bingoRight;
            TextView countText;
            TextView titleText;
            TextView content1Text;
            TextView content2Text;
            TextView content3Text;

            public BingoItemHolder(@NonNull View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.view_cover);
                coverLayout = itemView.findViewById(R.id.rl_cover);
                image = itemView.findViewById(R.id.img_cover);
                bingoTop = itemView.findViewById(R.id.img_bingo_top);
                bingoLeft = itemView.findViewById(R.id.img_bingo_left);
                bingoBottom = itemView.findViewById(R.id.img_bingo_bottom);
                bingoRight = itemView.findViewById(R.id.img_bingo_right);
                countText = itemView.findViewById(R.id.txt_count);
                titleText = itemView.findViewById(R.id.txt_title);
                content1Text = itemView.findViewById(R.id.txt_content1);
                content2Text = itemView.findViewById(R.id.txt_content2);
                content3Text = itemView.findViewById(R.id.txt_content3);

                coverLayout.setCircleCrop(.5f, .5f, .5f, Path.Direction.CW);
            }
        }
    }

    /**
     * Grid adapter for several photos with captions. photos and titles are parallel lists indexed
     * by position.
     */
    static class ImageItemsAdapter extends RecyclerView.Adapter<ImageItemsAdapter.ImageItemHolder> {

        public interface ImageItemClickListener {
            void onItemClick(Certificate[] covers, Certificate cover);
        }

        private ImageItemClickListener listener;

        private AutoScaler layoutScaler;
        private ImageLoaderManager imageLoader;

        /**
         * Starts as empty lists, so the grid can count items before any setItems call.
         */
        private List<Certificate> photos = new ArrayList<>();
        private List<String> titles = new ArrayList<>();

        /**
         * The constructor is private, so only the enclosing adapter creates this, always with the
         * outer image click callback.
         */
        private ImageItemsAdapter(ImageItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * Both lists are replaced together. titles must be at least as long as photos, since
         * binding indexes both by the same position.
         */
        void setItems(List<Certificate> photos, List<String> titles) {
            this.photos = photos;
            this.titles = titles;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            layoutScaler = new AutoScaler(recyclerView.getContext(), 1080, 1920, 0);
            if (!recyclerView.isInEditMode()) {
                imageLoader = ImageLoaderManager.getInstance();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ImageItemHolder holder, int position) {
            Certificate photo = photos.get(position);
            // The title at the same index captions the photo, which ties the two lists together.
            String title = titles.get(position);

            // Null photos are allowed and show the default background, like a failed or skipped
            // load.
            if (photo == null || imageLoader == null ||
                    !imageLoader.displayItem(photo, holder.cover)) {
                holder.cover.setImageResource(R.drawable.default_image_background);
            }
            holder.title.setText(title);
            holder.itemView.setOnClickListener(view -> {
                if (listener != null) {
                    // The click sends the current photos as a new array, made when the tap
                    // happens, together with the tapped photo. The receiver can then page through
                    // the whole set starting at that photo.
                    listener.onItemClick(photos.toArray(new Certificate[0]), photo);
                }
            });
        }

        @NonNull
        @Override
        public ImageItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.adapter_challenge_image_item, parent, false);

            layoutScaler.scaleView(itemView);
            return new ImageItemHolder(itemView);
        }

        static class ImageItemHolder extends RecyclerView.ViewHolder {
            FNCropImageView cover;
            TextView title;

            public ImageItemHolder(@NonNull View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.img_cover);
                title = itemView.findViewById(R.id.txt_title);

                cover.setRoundRectCrop(0.0f, 0.0f, 1.0f, 1.0f, .028f, .0536f, Path.Direction.CW);
            }
        }
    }

    /**
     * Inner adapter that shows each string either as an embedded web player or as plain text,
     * chosen by its prefix.
     */
    static class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private AutoScaler layoutScaler;

        /**
         * Starts empty so the count works before the first setUrls call.
         */
        private List<String> urls = new ArrayList<>();

        void setUrls(List<String> urls) {
            this.urls = urls;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return urls.size();
        }

        @Override
        public int getItemViewType(int position) {
            String url = urls.get(position);

            // Strings starting with the YouTube tag become view type 0, the web view. Everything
            // else is view type 1 and shown as text.
            return url.startsWith("[youtube:") ? 0 : 1;
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            layoutScaler = new AutoScaler(recyclerView.getContext(), 1080, 1920, 0);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            String url = urls.get(position);

            if (holder instanceof WebItemHolder) {
                WebItemHolder webItemHolder = (WebItemHolder) holder;
                // Strips the "[youtube:" prefix and the closing bracket
                String newUrl = parseYoutubeUrl(
                        url.substring(9, url.length() - 1));

                // A string the parser cannot read yields null, and the view loads a blank page.
                // That also clears any video left from a recycled holder.
                if (newUrl != null) {
                    webItemHolder.webView.loadUrl(newUrl);
                } else {
                    webItemHolder.webView.loadUrl("about:blank");
                }
            } else if (holder instanceof TextItemHolder) {
                TextItemHolder textItemHolder = (TextItemHolder) holder;
                // Non-tagged strings are shown exactly as stored.
                textItemHolder.textView.setText(url);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            RecyclerView.ViewHolder viewHolder = null;

            // View type 0 gets the web layout and WebItemHolder, and any other value gets the text
            // layout.
            if (viewType == 0) {
                View itemView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_challenge_video_item1, parent, false);

                layoutScaler.scaleView(itemView);
                viewHolder = new WebItemHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_challenge_video_item2, parent, false);

                layoutScaler.scaleView(itemView);
                viewHolder = new TextItemHolder(itemView);
            }

            return viewHolder;
        }

        static class TextItemHolder extends RecyclerView.ViewHolder {
            TextView textView;

            public TextItemHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.txt_content);
            }
        }

        static class WebItemHolder extends RecyclerView.ViewHolder {
            WebView webView;

            /**
             * Settings are applied once per holder. JavaScript, DOM storage, wide viewport with
             * overview mode, zoom and automatic windows are all turned on for the embedded player
             * page.
             */
            @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
            public WebItemHolder(@NonNull View itemView) {
                super(itemView);
                webView = itemView.findViewById(R.id.web_main);

                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
                settings.setSupportZoom(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setPluginState(WebSettings.PluginState.ON);
                settings.setDomStorageEnabled(true);

                // A WebChromeClient is installed in addition to the settings.
                webView.setWebChromeClient(new WebChromeClient());
            }
        }
    }

    // Extracts the video id from a YouTube link and returns its embed URL, or null
    private static String parseYoutubeUrl(String url) {
        if (url == null) return null;
        String resourceId = null;
        // The short-link form is checked first. The id is everything after the 9-character
        // "youtu.be/" marker.
        int targetIndex = url.indexOf("youtu.be/");
        int ortherIndex;

        if (targetIndex != -1) {
            resourceId = url.substring(targetIndex + 9);

        } else if (url.contains("youtube")) {
            // Long links are tried only when "youtube" appears. The id follows "v=" (2
            // characters), or else follows "embed/" (6 characters). If none of the three markers
            // matches, resourceId stays null.
            ortherIndex = url.indexOf("v=");

            if (ortherIndex != -1) {
                resourceId = url.substring(ortherIndex + 2);

            } else {
                ortherIndex = url.indexOf("embed/");

                if (ortherIndex != -1) {
                    resourceId = url.substring(ortherIndex + 6);
                }
            }
        }
        // The id is cut at the first "&" and then at the first "#". For example, "v=abc&list=x"
        // gives "abc", and "embed/xyz#t" gives "xyz".
        if (resourceId != null) {
            ortherIndex = resourceId.indexOf("&");

            if (ortherIndex != -1) {
                resourceId = resourceId.substring(0, ortherIndex);
            }
        }
        if (resourceId != null) {
            ortherIndex = resourceId.indexOf("#");

            if (ortherIndex != -1) {
                resourceId = resourceId.substring(0, ortherIndex);
            }
        }
        // A found id is appended to the embed base address. If no id is found, the result is null,
        // which the caller turns into a blank page.
        return resourceId != null ? "https://www.youtube.com/embed/" + resourceId : null;
    }
}
