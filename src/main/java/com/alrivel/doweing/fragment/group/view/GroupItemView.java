/*
 * Builds a white horizontal bubble for one posted item and routes three gestures to a listener
 * typed by that item. Each typed constructor decides whether the bubble shows a photo or a text
 * label, then hands off to build. build lays out that content and a close icon, then attaches the
 * tap, long-press and close handlers. The listener's default methods pass each gesture down a
 * chain of alias names, so an implementation receives it by overriding any one of them.
 */
package com.alrivel.doweing.fragment.group.view;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.FNCropImageView;

/**
 * The bubble next to a member's marker that shows what the member just posted: a chat message
 * (its text, or its photo), a pin, a drawing, a route or a comment. A tap on the bubble is its
 * primary action (open the item); a long press and the close button are the other two, with
 * which the screens take the bubble off the marker.
 */
public class GroupItemView extends LinearLayout {

    /**
     * The bubble's three actions under the names the map screens use.
     */
    public interface ItemViewListener<T> {
        /**
         * A tap arrives here and is passed to onClick, which does nothing unless overridden.
         */
        default void onPrimaryAction(GroupItemView view, T item) {
            onClick(view, item);
        }

        default void onClick(GroupItemView view, T item) {
        }

        /**
         * A long press goes through three names: onSecondaryAction calls onLongClick, which calls
         * onSelect.
         */
        default void onSecondaryAction(GroupItemView view, T item) {
            onLongClick(view, item);
        }

        default void onLongClick(GroupItemView view, T item) {
            onSelect(view, item);
        }

        default void onSelect(GroupItemView view, T item) {
        }

        /**
         * The close icon goes through onTertiaryAction, onActionClick and onAction in turn.
         */
        default void onTertiaryAction(GroupItemView view, T item) {
            onActionClick(view, item);
        }

        default void onActionClick(GroupItemView view, T item) {
            onAction(view, item);
        }

        default void onAction(GroupItemView view, T item) {
        }
    }

    /**
     * These two constructors add no content and attach no handlers, so the view stays empty and
     * ignores gestures.
     */
    public GroupItemView(Context context) {
        super(context);
    }

    public GroupItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupItemView(Context context, Chat chat, ItemViewListener<Chat> listener) {
        super(context);
        // Only a chat sent as a picture gets a photo, and then its text is passed as null. Any
        // other chat passes its content and shows a label.
        GroupMedia photo = chat.getSendType() == ChatSendType.PICTURE_SEND ? chat.getMedia() : null;
        build(chat, photo, photo == null ? chat.getContent() : null, listener);
    }

    public GroupItemView(Context context, Pin pin, ItemViewListener<Pin> listener) {
        super(context);
        String emoji = pin.getEmoji();
        // With no emoji the label is just the title; with one, the emoji and a space come before
        // the title.
        build(pin, null, (emoji != null ? emoji + " " : "") + pin.getTitle(), listener);
    }

    public GroupItemView(Context context, Drawing drawing, ItemViewListener<Drawing> listener) {
        super(context);
        build(drawing, null, context.getString(R.string.group_filter_show_drawing), listener);
    }

    public GroupItemView(Context context, Route route, ItemViewListener<Route> listener) {
        super(context);
        // The label is the route heading string, a space, then the route's own title.
        build(route, null, context.getString(R.string.point_route_title) + " " + route.getTitle(), listener);
    }

    public GroupItemView(Context context, CommentItem comment, ItemViewListener<CommentItem> listener) {
        super(context);
        build(comment, null, comment.getContent(), listener);
    }

    /**
     * Design-pixel sizes; the screens scale the view before handing it to the map.
     */
    private <T> void build(final T item, GroupMedia photo, CharSequence text, final ItemViewListener<T> listener) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.dw_white));
        setPadding(24, 16, 16, 16);

        // The photo and the label are exclusive, and a non-null photo takes precedence over any
        // text.
        if (photo != null) {
            FNCropImageView image = new FNCropImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setRoundRectCrop(0f, 0f, 1f, 1f, 0.1f, 0.1f, Path.Direction.CW);
            // The placeholder stays visible until the image loader replaces it with the photo.
            image.setImageResource(R.drawable.place_holder_pic2);
            ImageLoaderManager.getInstance().displayObject(photo, image);
            addView(image, new LayoutParams(160, 160));
        } else {
            TextView label = new TextView(getContext());
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 38);
            label.setTextColor(getResources().getColor(R.color.dw_gray1));
            // The label is capped at two lines and 480 pixels wide, so long content cannot stretch
            // the bubble across the map.
            label.setMaxLines(2);
            label.setMaxWidth(480);
            label.setText(text);
            addView(label, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        ImageView close = new ImageView(getContext());
        close.setImageResource(R.drawable.ic_basic_close_dk_normal);
        // The close icon has its own click listener, so a tap on it triggers only the tertiary
        // action and not the bubble's primary action.
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTertiaryAction(GroupItemView.this, item);
            }
        });
        LayoutParams closeParams = new LayoutParams(60, 60);
        closeParams.leftMargin = 12;
        addView(close, closeParams);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPrimaryAction(GroupItemView.this, item);
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onSecondaryAction(GroupItemView.this, item);
                // Returning true consumes the long press, so Android does not also deliver a click
                // and trigger the primary action once the finger lifts.
                return true;
            }
        });
    }
}
