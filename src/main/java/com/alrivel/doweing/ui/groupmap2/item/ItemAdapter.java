/*
 * Shows an editable list of post blocks in a RecyclerView, building every row's views in code
 * rather than from layout files. getItemViewType sorts each item into one of five row kinds,
 * onCreateViewHolder builds the matching holder inside a fresh vertical root and passes it to the
 * shared AutoScaler, and onBindViewHolder fills it, handing media rows to bindMedia. Every
 * holder's taps report the row's adapter position at tap time to the listener. The adapter changes
 * the list only through insertItem, insertItems, removeItem and moveItem, each of which sends the
 * matching notify call so the rows stay in step with the list.
 */
package com.alrivel.doweing.ui.groupmap2.item;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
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
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.ContentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.ErrorItem;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.drawing.item.DrawingItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocks of a post being edited, one row each: a title, a text, a pin, a route, or a media
 * block (a drawing, photos, a video or a block whose pin / route / drawing is gone). Each row sits
 * in a bordered box (blue while its item is selected) with a remove and an insert-after button;
 * a tap edits the block and a long press starts moving it. Pins, routes and drawings of another
 * group are shown faded. The list is the caller's; the insert, remove and move calls change it
 * and notify the rows.
 */
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks for the rows. The event methods get the tapped view as the anchor and the row's
     * adapter position read at the moment of the tap. isCurrentGroup is not tied to a tap: it is
     * asked while binding, and its answer decides whether a pin, route or drawing row is faded.
     */
    public interface ItemListener {
        void onEditTitle(View anchor, int position);

        void onEditBody(View anchor, int position);

        void onPickDrawing(View anchor, int position);

        void onPickPin(View anchor, int position);

        void onPickRoute(View anchor, int position);

        void onPickMedia(View anchor, int position);

        void onInsertAfter(View anchor, int position);

        void onRemove(View anchor, int position);

        void onDragStart(View anchor, int position, RecyclerView.ViewHolder holder);

        boolean isCurrentGroup(long groupId);

        void onEditItem(View anchor, int position);
    }

    /**
     * Row kinds returned by getItemViewType and switched on in onCreateViewHolder, where any value
     * not matched there also gets a MediaHolder.
     */
    private static final int VIEW_TITLE = 0;
    private static final int VIEW_BODY = 1;
    private static final int VIEW_PIN = 2;
    private static final int VIEW_ROUTE = 3;
    private static final int VIEW_MEDIA = 4;

    /**
     * The caller's list, held by reference, so edits made here are seen by the caller and the
     * other way round. A change made outside the four edit methods needs its own notify call
     * before the rows match the list again.
     */
    private final ArrayList<DrawingItem> items;
    /**
     * Each new row's root is passed to it in onCreateViewHolder, after all of that row's child
     * views are built.
     */
    private final AutoScaler scaler;
    /**
     * May stay null: every click handler and bindFrame check for null, so without a listener taps
     * do nothing and no row is faded.
     */
    private ItemListener listener;

    public ItemAdapter(ArrayList<DrawingItem> items, AutoScaler scaler) {
        this.items = items;
        this.scaler = scaler;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Position may equal the size, which appends. A value outside 0..size makes ArrayList.add
     * throw before any notify call is made.
     */
    public void insertItem(int position, DrawingItem item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Inserts newItems in order from position: position 2 with three items puts them at 2, 3 and 4
     * and shifts the old item 2 to index 5. An empty list inserts nothing and notifies a range of
     * zero.
     */
    public void insertItems(int position, List<DrawingItem> newItems) {
        items.addAll(position, newItems);
        notifyItemRangeInserted(position, newItems.size());
    }

    /**
     * @return the removed item, or null for a position outside the list
     */
    public DrawingItem removeItem(int position) {
        // Out-of-range positions return null here instead of letting ArrayList.remove throw, so a
        // stale position from a click only yields null.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        DrawingItem item = items.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    /**
     * Moves an item to another position, the others closing up behind it.
     */
    public boolean moveItem(int fromPosition, int toPosition) {
        // Both positions must name existing items. Checking toPosition against the size before the
        // removal is enough, because the remove and re-add leave the size unchanged.
        if (fromPosition < 0 || fromPosition >= items.size() || toPosition < 0 || toPosition >= items.size()) {
            return false;
        }
        // Remove, then insert: moving 1 to 3 in [A,B,C,D,E] first gives [A,C,D,E], then
        // [A,C,D,B,E], so B ends at index 3, which is what notifyItemMoved reports.
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        DrawingItem item = items.get(position);
        // A null type gets a media row, where bindMedia shows only the placeholder image, leaves
        // the label empty and never fades the row.
        if (item.type == null) {
            return VIEW_MEDIA;
        }
        // Every type not listed here, such as DRAWING, ARRAY, YOUTUBE and ERROR, shares the media
        // row; bindMedia tells them apart.
        switch (item.type) {
            case TITLE:
                return VIEW_TITLE;
            case BODY:
                return VIEW_BODY;
            case POINT:
                return VIEW_PIN;
            case ROUTE:
                return VIEW_ROUTE;
            default:
                return VIEW_MEDIA;
        }
    }

    // ---- holders ----

    /**
     * The parts every row has: the bordered box, the remove and the insert-after button.
     */
    public abstract class BaseHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        final LinearLayout content;
        final ImageView removeButton;
        final ImageView insertButton;

        /**
         * Builds root, then container holding content and the 80-pixel remove button, then the
         * insert button below container inside root and outside the border. Subclasses add their
         * views to content after super returns, so those views sit inside the border, to the left
         * of the remove button.
         */
        BaseHolder(LinearLayout root) {
            super(root);
            Context context = root.getContext();
            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER_VERTICAL);
            container.setPadding(30, 30, 30, 30);
            container.setBackgroundResource(R.drawable.border_corner_dw_gray6);
            root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            content = new LinearLayout(context);
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
            // Width 0 with weight 1 lets content take all the width the remove button leaves, so
            // long text wraps or is cut off instead of pushing the button off the row.
            container.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            removeButton = new ImageView(context);
            removeButton.setImageResource(R.drawable.ic_basic_close_normal);
            container.addView(removeButton, new LinearLayout.LayoutParams(80, 80));

            insertButton = new ImageView(context);
            insertButton.setImageResource(R.drawable.btn_com_plus_more);
            LinearLayout.LayoutParams insertParams = new LinearLayout.LayoutParams(100, 100);
            insertParams.gravity = Gravity.CENTER_HORIZONTAL;
            insertParams.topMargin = 10;
            root.addView(insertButton, insertParams);

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not captured at bind, so it stays
                    // correct after inserts, removes and moves. A tap is dropped when the holder
                    // reports NO_POSITION, as it does for a row that has just been removed.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onRemove(v, position);
                    }
                }
            });
            insertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onInsertAfter(v, position);
                    }
                }
            });
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onEditItem(v, position);
                    }
                }
            });
            container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        // The holder is passed along with the position so the listener has the
                        // exact row that was pressed.
                        listener.onDragStart(v, position, BaseHolder.this);
                    }
                    // not consumed, so the list's drag helper sees the long press too
                    return false;
                }
            });
        }

        /**
         * Runs on every bind and sets both the border and the alpha each time, so a recycled row
         * never keeps the previous item's border or fading. The primary border follows
         * item.modified. A null groupId (titles, bodies, and pins or routes with no content) is
         * never faded.
         */
        void bindFrame(DrawingItem item, Long groupId) {
            container.setBackgroundResource(item.modified
                    ? R.drawable.border_corner_dw_primary : R.drawable.border_corner_dw_gray6);
            // Fades only when there is a group id, a listener, and the listener denies that the
            // group is current: a pin of group 7 while group 3 is current gets alpha 0.5. Only
            // content fades; the remove and insert buttons stay fully opaque.
            boolean otherGroup = groupId != null && listener != null && !listener.isCurrentGroup(groupId);
            content.setAlpha(otherGroup ? 0.5f : 1f);
        }
    }

    public class TitleHolder extends BaseHolder {
        final TextView titleText;

        TitleHolder(LinearLayout root) {
            super(root);
            titleText = newText(root.getContext(), 54);
            titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
            content.addView(titleText, fill());
        }
    }

    public class BodyHolder extends BaseHolder {
        final TextView bodyText;

        BodyHolder(LinearLayout root) {
            super(root);
            bodyText = newText(root.getContext(), 42);
            // At most six lines, cut with an ellipsis at the end, so a long body cannot make its
            // row taller than six lines.
            bodyText.setMaxLines(6);
            bodyText.setEllipsize(TextUtils.TruncateAt.END);
            content.addView(bodyText, fill());
        }
    }

    public class PinHolder extends BaseHolder {
        final ImageView icon;
        final TextView titleText;

        PinHolder(LinearLayout root) {
            super(root);
            // The icon is set once here; binding changes only the title text.
            icon = newIcon(root.getContext(), R.drawable.ic_pin_gen_point_dk_normal);
            content.addView(icon, new LinearLayout.LayoutParams(90, 90));
            titleText = newText(root.getContext(), 45);
            content.addView(titleText, fill());
        }
    }

    public class RouteHolder extends BaseHolder {
        final ImageView icon;
        final TextView titleText;

        RouteHolder(LinearLayout root) {
            super(root);
            icon = newIcon(root.getContext(), R.drawable.ic_pin_route_dk_normal);
            content.addView(icon, new LinearLayout.LayoutParams(90, 90));
            titleText = newText(root.getContext(), 45);
            content.addView(titleText, fill());
        }
    }

    public class MediaHolder extends BaseHolder {
        final ImageView image;
        final TextView label;

        MediaHolder(LinearLayout root) {
            super(root);
            image = new ImageView(root.getContext());
            // The 240-pixel square is centre-cropped; bindMedia puts the placeholder back on every
            // bind before it loads anything.
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            content.addView(image, new LinearLayout.LayoutParams(240, 240));
            label = newText(root.getContext(), 42);
            content.addView(label, fill());
        }
    }

    /**
     * designSize is in raw pixels (COMPLEX_UNIT_PX), not sp, so the user's font-size setting does
     * not change it. The whole row is handed to scaleView afterwards.
     */
    private TextView newText(Context context, int designSize) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, designSize);
        text.setTextColor(context.getResources().getColor(R.color.dw_gray1));
        return text;
    }

    private ImageView newIcon(Context context, int drawableRes) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawableRes);
        return icon;
    }

    /**
     * Weight-1 params with a 20-pixel left gap, used for the text after an icon or image. A new
     * object is made on each call so no two views share params.
     */
    private LinearLayout.LayoutParams fill() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = 20;
        return params;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each row gets its own root; the view type picks the holder that fills it, and any type
        // not matched falls back to MediaHolder.
        LinearLayout root = new LinearLayout(parent.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(30, 15, 30, 15);
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case VIEW_TITLE:
                holder = new TitleHolder(root);
                break;
            case VIEW_BODY:
                holder = new BodyHolder(root);
                break;
            case VIEW_PIN:
                holder = new PinHolder(root);
                break;
            case VIEW_ROUTE:
                holder = new RouteHolder(root);
                break;
            default:
                holder = new MediaHolder(root);
                break;
        }
        // Scaling runs after the holder constructor has added all its child views, so the whole
        // built tree is passed in.
        scaler.scaleView(root);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each branch calls bindFrame and then sets the text. It passes null text when content is
        // absent, so a recycled row is cleared instead of showing the previous item's text.
        DrawingItem item = items.get(position);
        ContentItem content = item.content;
        if (holder instanceof TitleHolder) {
            ((TitleHolder) holder).bindFrame(item, null);
            ((TitleHolder) holder).titleText.setText(content != null ? (String) content.getValue() : null);
        } else if (holder instanceof BodyHolder) {
            ((BodyHolder) holder).bindFrame(item, null);
            ((BodyHolder) holder).bodyText.setText(content != null ? (String) content.getValue() : null);
        } else if (holder instanceof PinHolder) {
            // A POINT item's content must hold a Pin, or this cast throws. A null pin leaves the
            // title empty and the row unfaded.
            Pin pin = content != null ? (Pin) content.getValue() : null;
            ((PinHolder) holder).bindFrame(item, pin != null ? pin.getGroupId() : null);
            ((PinHolder) holder).titleText.setText(pin != null ? pin.getTitle() : null);
        } else if (holder instanceof RouteHolder) {
            // Same rule for ROUTE items and Route values.
            Route route = content != null ? (Route) content.getValue() : null;
            ((RouteHolder) holder).bindFrame(item, route != null ? route.getGroupId() : null);
            ((RouteHolder) holder).titleText.setText(route != null ? route.getTitle() : null);
        } else if (holder instanceof MediaHolder) {
            // bindMedia calls bindFrame itself, because the group id is only known after the
            // item's type has been examined.
            bindMedia((MediaHolder) holder, item);
        }
    }

    /**
     * Clears the image, its background and the label first, so a recycled row never keeps the
     * previous item's picture. It then chooses what to show from item.type and finishes with
     * bindFrame.
     */
    private void bindMedia(MediaHolder holder, DrawingItem item) {
        ContentItem content = item.content;
        ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
        holder.image.setImageResource(R.drawable.default_image_background);
        holder.image.setBackground(null);
        holder.label.setText(null);
        Long groupId = null;
        if (content != null && item.type != null) {
            switch (item.type) {
                case DRAWING: {
                    // The drawing's group id is the only one any media row passes to bindFrame, so
                    // drawings are the only media blocks that can be faded.
                    Drawing drawing = content.getValue();
                    groupId = drawing.getGroupId();
                    holder.label.setText(drawing.getName());
                    // With no image URL the placeholder set above stays in place.
                    if (drawing.getImage() != null) {
                        imageLoader.displayImageUrl(drawing.getImage(), holder.image);
                    }
                    break;
                }
                case ARRAY: {
                    ArrayList<ContentItem> medias = content.getValue();
                    Certificate first = null;
                    // The picture is the first Certificate in the list, while the label counts
                    // every entry of any kind. For example, three entries whose second is a
                    // Certificate show that Certificate with a count of 3.
                    for (ContentItem media : medias) {
                        if (media.getValue() instanceof Certificate) {
                            first = media.getValue();
                            // Stops at the first match, so later Certificates are ignored; if
                            // there is none, the placeholder stays.
                            break;
                        }
                    }
                    if (first != null) {
                        imageLoader.displayItem(first, holder.image);
                    }
                    holder.label.setText("\u00d7" + medias.size());
                    break;
                }
                case YOUTUBE: {
                    String videoId = content.getValue();
                    // No thumbnail is loaded. The row shows a video icon on a gray1 background,
                    // and the label shows the video id. The background reset at the top of this
                    // method keeps that colour off recycled rows of other kinds.
                    holder.image.setImageResource(R.drawable.icon_album_video_white);
                    holder.image.setBackgroundColor(holder.image.getResources().getColor(R.color.dw_gray1));
                    holder.label.setText(videoId);
                    break;
                }
                case ERROR: {
                    ErrorItem error = content.getValue();
                    holder.image.setImageResource(R.drawable.icon_sign_exclamationmark_error_red);
                    // The label names the kind of block that is gone, taken from error.getType().
                    // Any other kind keeps the empty label set by the reset above.
                    switch (error.getType()) {
                        case POINT:
                            holder.label.setText(R.string.title_chat_tool_box_pin);
                            break;
                        case ROUTE:
                            holder.label.setText(R.string.point_route_title);
                            break;
                        case DRAWING:
                            holder.label.setText(R.string.group_filter_show_drawing);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Runs last so the frame sees the group id found above; for anything but a drawing it
        // stays null and the row is not faded.
        holder.bindFrame(item, groupId);
    }
}
