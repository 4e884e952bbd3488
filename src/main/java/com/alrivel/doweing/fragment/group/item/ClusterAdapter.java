/*
 * Turns a list of ClusterItem rows into pin views for a RecyclerView, building each row's view
 * tree in code rather than from a layout file. The owner hands in the list with setItems and picks
 * list or grid with setListMode, then notifies the adapter itself, since neither setter notifies.
 * getItemViewType gives every row the same type, taken from listMode, so a mode switch followed by
 * a notify makes the RecyclerView create fresh holders of the other shape. onBindViewHolder fills
 * a holder from its item and asks the ClusterCallback both which pins to highlight and where taps
 * go, while isBusy reads the RecyclerView captured on attach.
 */
package com.alrivel.doweing.fragment.group.item;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;

import java.util.ArrayList;

/**
 * The pins of the cluster panel, as a list (cover, title, place or kind, author and time) or as a
 * grid of covers with titles. Pins the callback reports through hasPin are highlighted. Taps on a
 * row, long presses and the "more" button are reported to the ClusterCallback.
 */
public class ClusterAdapter extends RecyclerView.Adapter<ClusterAdapter.ClusterHolder> {

    /**
     * Implemented by the panel's owner; each tap method gets the Pin of the row it came from, and
     * hasPin is queried with pin.getId() on every bind to choose the row background.
     */
    public interface ClusterCallback {
        void onPinClick(Pin pin);

        void onPinLongClick(Pin pin);

        void onPinMoreClick(Pin pin);

        boolean hasPin(long pinId);
    }

    /**
     * The two view types; all rows share the one matching listMode at the time the RecyclerView
     * asks.
     */
    private static final int VIEW_LIST = 0;
    private static final int VIEW_GRID = 1;

    private final AutoScaler scaler;
    /**
     * May be null: every use checks it, which leaves rows unhighlighted and taps without effect.
     */
    private final ClusterCallback callback;
    /**
     * Starts empty so getItemCount is 0 before setItems; afterwards it is the caller's own list,
     * so the caller's changes to it show only after a notify.
     */
    private ArrayList<ClusterItem> items = new ArrayList<>();
    private boolean listMode = true;
    /**
     * Set while attached and cleared on detach; isBusy treats null as not busy.
     */
    private RecyclerView recyclerView;

    public ClusterAdapter(AutoScaler scaler, ClusterCallback callback) {
        this.scaler = scaler;
        this.callback = callback;
    }

    /**
     * Shows this list from now on; it is kept by reference. The caller notifies the change.
     */
    public void setItems(ArrayList<ClusterItem> items) {
        this.items = items;
    }

    public ArrayList<ClusterItem> getItems() {
        return items;
    }

    public ClusterItem getItem(int position) {
        return items.get(position);
    }

    /**
     * true lays the pins out as list rows, false as grid cells; applies at the next notify.
     */
    public void setListMode(boolean listMode) {
        this.listMode = listMode;
    }

    /**
     * Whether the list is scrolling or laying out, when rows should not be changed.
     */
    public boolean isBusy() {
        RecyclerView view = recyclerView;
        // Returns false when detached; otherwise a running layout pass or any scroll state other
        // than idle counts as busy, e.g. SCROLL_STATE_SETTLING after a fling.
        return view != null && (view.isComputingLayout() || view.getScrollState() != RecyclerView.SCROLL_STATE_IDLE);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on listMode, not on the position, so every row switches shape
        // together once the adapter is notified.
        return listMode ? VIEW_LIST : VIEW_GRID;
    }

    @NonNull
    @Override
    public ClusterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // viewType is read here rather than listMode, so a holder always matches the type it was
        // created for even if listMode has changed since.
        boolean list = viewType == VIEW_LIST;

        LinearLayout root = new LinearLayout(context);
        // List rows put the cover beside the texts, centred vertically; grid cells stack the texts
        // under the cover, centred horizontally.
        root.setOrientation(list ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.setGravity(list ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
        // RecyclerView.LayoutParams because root is added directly to the RecyclerView; full
        // width, height from content.
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setPadding(30, 23, 30, 23);

        FNCropImageView cover = new FNCropImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The clip shape is set once per holder, and recycled holders keep it.
        cover.setRoundRectCrop(0f, 0f, 1f, 1f, 0.06f, 0.06f, Path.Direction.CW);
        // Raw pixel sizes, handed to the scaler further down: a 207 square in list rows, a 437
        // square in grid cells.
        root.addView(cover, list ? new LinearLayout.LayoutParams(207, 207) : new LinearLayout.LayoutParams(437, 437));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // In list mode the text part takes the width left beside the cover (width 0, weight 1); in
        // a grid cell it is exactly as wide as the 437 cover above it.
        LinearLayout.LayoutParams textsParams = list
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(437, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (list) {
            textsParams.leftMargin = 35;
        } else {
            textsParams.topMargin = 15;
        }

        LinearLayout textRow = new LinearLayout(context);
        textRow.setOrientation(LinearLayout.HORIZONTAL);
        textRow.setGravity(Gravity.CENTER_VERTICAL);
        // textsParams go on textRow, the horizontal row holding both the text column and the more
        // button; inside it texts takes whatever width the fixed 100 by 100 button leaves.
        root.addView(textRow, textsParams);
        textRow.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView titleText = new TextView(context);
        // Sizes use COMPLEX_UNIT_PX so they are plain pixel numbers like the paddings and margins
        // here.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
        titleText.setTextColor(context.getResources().getColor(R.color.dw_gray1));
        titleText.setTypeface(null, Typeface.BOLD);
        // Long titles stay on one line rather than wrapping; place and author lines do the same.
        titleText.setSingleLine(true);
        texts.addView(titleText);

        TextView placeText = new TextView(context);
        placeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);
        placeText.setTextColor(context.getResources().getColor(R.color.dw_gray3));
        placeText.setSingleLine(true);
        texts.addView(placeText);

        TextView authorText = new TextView(context);
        authorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32);
        authorText.setTextColor(context.getResources().getColor(R.color.dw_gray5));
        authorText.setSingleLine(true);
        texts.addView(authorText);

        ImageView moreButton = new ImageView(context);
        moreButton.setImageResource(R.drawable.ic_basic_more_dk_normal);
        moreButton.setScaleType(ImageView.ScaleType.CENTER);
        textRow.addView(moreButton, new LinearLayout.LayoutParams(100, 100));

        // Runs once, after every child and its layout params are in place; a null scaler leaves
        // the raw pixel sizes.
        if (scaler != null) {
            scaler.scaleView(root);
        }
        // The holder keeps the child views, so binding needs no view lookups.
        return new ClusterHolder(root, cover, titleText, placeText, authorText, moreButton);
    }

    @Override
    public void onBindViewHolder(@NonNull ClusterHolder holder, int position) {
        final ClusterItem item = items.get(position);
        final Pin pin = item.pin;
        Context context = holder.itemView.getContext();

        // displayItem is only tried when the item has a cover; if there is none or displayItem
        // returns false, the type's icon from iconOf is shown instead.
        if (item.cover == null || !ImageLoaderManager.getInstance().displayItem(item.cover, holder.cover)) {
            holder.cover.setImageResource(iconOf(item.type));
        }
        String title = pin.getTitle();
        // A null title shows as empty text.
        holder.titleText.setText(title != null ? title : "");

        String place;
        // The second line depends on the kind; for a check-in pin with 3 members the string's
        // ${NUM} becomes 3, and a null member list counts as 0.
        switch (item.type) {
            case TYPE_SPEED_CAM_PIN:
                place = context.getString(R.string.pin_type_speed_cam);
                break;
            case TYPE_CHECK_IN_PIN:
                place = context.getString(R.string.title_checked_in_number)
                        .replace("${NUM}", String.valueOf(item.checkInMembers != null ? item.checkInMembers.size() : 0));
                break;
            case TYPE_AUDIO_GUIDE_PIN:
                // An audio guide shows its place name once one has been filled in, falling back to
                // the kind label while it is null or empty.
                place = item.locationText != null && item.locationText.length() > 0
                        ? item.locationText : context.getString(R.string.pin_type_audio_guide);
                break;
            default:
                // Other pins show the place name, or nothing until it is filled in.
                place = item.locationText != null ? item.locationText : "";
                break;
        }
        holder.placeText.setText(place);

        String author = item.user != null && item.user.getName() != null ? item.user.getName() : "";
        String time = TimeUtils.formatRelativeTime(context, pin.getTimestamp());
        // With a name the line reads name · time; without one only the time shows, with no leading
        // separator.
        holder.authorText.setText(author.length() > 0 ? author + " · " + time : time);

        // The highlight is recomputed on every bind, so a change in the callback's answer shows
        // once the row is rebound.
        boolean selected = callback != null && callback.hasPin(pin.getId());
        holder.itemView.setBackgroundColor(context.getResources().getColor(selected ? R.color.dw_primary_light : R.color.dw_white));

        // Listeners are set again on every bind and capture this row's pin, because the holder is
        // reused for other rows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onPinClick(pin);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (callback != null) {
                    callback.onPinLongClick(pin);
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onPinMoreClick(pin);
                }
            }
        });
    }

    /**
     * Fallback cover for rows without a photo; TYPE_NORMAL_PIN and any kind not listed get the
     * default pin icon.
     */
    private static int iconOf(ClusterItem.ItemType type) {
        switch (type) {
            case TYPE_CHECK_IN_PIN:
                return R.drawable.icon_img_auto_checkin_2;
            case TYPE_AUDIO_GUIDE_PIN:
                return R.drawable.ic_pin_avg_point_normal;
            case TYPE_SPEED_CAM_PIN:
                return R.drawable.icon_speed_limit;
            default:
                return R.drawable.icon_pininfor_pin_60;
        }
    }

    /**
     * Holds the child views built in onCreateViewHolder, in the order the constructor takes them.
     */
    static class ClusterHolder extends RecyclerView.ViewHolder {
        final FNCropImageView cover;
        final TextView titleText;
        final TextView placeText;
        final TextView authorText;
        final ImageView moreButton;

        ClusterHolder(View itemView, FNCropImageView cover, TextView titleText, TextView placeText,
                      TextView authorText, ImageView moreButton) {
            super(itemView);
            this.cover = cover;
            this.titleText = titleText;
            this.placeText = placeText;
            this.authorText = authorText;
            this.moreButton = moreButton;
        }
    }
}
