/*
 * Drives the pin panel's RecyclerView from a list of PinItem rows, one view type per ItemType.
 * View types are enum ordinals, which onCreateViewHolder turns back into an ItemType to build each
 * kind either in code or from a layout. The header and check-in rows wrap views supplied by the
 * ItemListener. Binding goes through the payload overload first: a check-in status row with an
 * Integer payload only refreshes its button, and anything else falls through to the full bind.
 * Every user action is handed to the listener, which is called without null checks.
 */
package com.alrivel.doweing.fragment.group.item;

import android.content.Context;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNSquareFrameLayout;

import java.util.List;

/**
 * The pin panel's list. By PinItem type: the header shows the pin card the listener hands out; a
 * photo or video is a square cell (tap: onMediaClick); the check-in status shows the panel's
 * check-in list and a check-in button for the member (tap: onCheckIn; payload 1 marks a check-in
 * in progress, 0 its end); the divider is a gap; the member row is the comment input (send:
 * onReport with the text, which is cleared when that returns true); a comment shows author, time
 * and text with a "more" button (onCommentClick); the last row loads the remaining comments
 * (onRefresh). The list is kept by reference.
 */
public class PinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getPinHeader and getCheckInHeader are asked each time a holder of that type is created;
     * onReport's boolean decides whether the typed text is cleared.
     */
    public interface ItemListener {
        View getPinHeader(ViewGroup parent);

        View getCheckInHeader(ViewGroup parent);

        void onRefresh();

        void onCheckIn(Pin pin);

        void onCommentClick(CommentItem item);

        void onMediaClick(GroupMedia media);

        boolean onReport(String message);
    }

    private final List<PinItem> items;
    private final AutoScaler scaler;
    private final ItemListener listener;
    /**
     * Fetched once and used for every image in the list.
     */
    private final ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    public PinAdapter(List<PinItem> items, AutoScaler scaler, ItemListener listener) {
        this.items = items;
        this.scaler = scaler;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal is the view type; onCreateViewHolder maps it back with values(), so both
        // sides stay consistent if the enum is reordered.
        return items.get(position).type.ordinal();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        switch (PinItem.ItemType.values()[viewType]) {
            case TYPE_HEADER:
                // The header holder has no button, so it carries only the listener's pin card
                // inside a host row.
                return new HostHolder(newHost(context, listener.getPinHeader(parent)), null);
            case TYPE_MEDIA: {
                // The media cell's square frame with 4 px padding leaves a gap between
                // neighbouring cells.
                FNSquareFrameLayout cell = new FNSquareFrameLayout(context);
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                cell.setPadding(4, 4, 4, 4);
                FNCropImageView image = new FNCropImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ImageView playIcon = new ImageView(context);
                playIcon.setImageResource(R.drawable.btn_square_media_play_normal);
                // The play icon is 92 px and centred over the image; binding decides whether it is
                // shown.
                cell.addView(playIcon, new FrameLayout.LayoutParams(92, 92, Gravity.CENTER));
                scale(cell);
                return new MediaHolder(cell, image, playIcon);
            }
            case TYPE_CHECK_STATUS: {
                // The host holds the listener's check-in view, with the check-in button added
                // below it; the holder keeps the button so binds can reach it.
                LinearLayout host = newHost(context, listener.getCheckInHeader(parent));
                TextView button = new TextView(context);
                button.setGravity(Gravity.CENTER);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120);
                params.setMargins(46, 23, 46, 23);
                host.addView(button, params);
                // Only the button is scaled here; the view from getCheckInHeader is added without
                // scaling.
                scale(button);
                return new HostHolder(host, button);
            }
            case TYPE_CHECK_DIVIDER: {
                View divider = new View(context);
                // The divider is a plain 23 px gray gap with nothing to bind.
                divider.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 23));
                divider.setBackgroundColor(context.getResources().getColor(R.color.dw_gray7));
                scale(divider);
                return new HostHolder(divider, null);
            }
            case TYPE_MEMBER: {
                View view = LayoutInflater.from(context).inflate(R.layout.adapter_group_pin_sliding_up_item3, parent, false);
                scale(view);
                return new InputHolder(view);
            }
            case TYPE_COMMENT: {
                View view = LayoutInflater.from(context).inflate(R.layout.adapter_group_pin_sliding_up_item4, parent, false);
                scale(view);
                return new CommentHolder(view);
            }
            // After the cases above, the only remaining type is TYPE_MORE_LINK, built from its own
            // layout.
            default: {
                View view = LayoutInflater.from(context).inflate(R.layout.adapter_group_pin_sliding_up_item5, parent, false);
                scale(view);
                return new HostHolder(view, null);
            }
        }
    }

    /**
     * Applies the optional scaler; with no scaler the views keep their raw pixel sizes.
     */
    private void scale(View view) {
        if (scaler != null) {
            scaler.scaleView(view);
        }
    }

    /**
     * A full-width row holding a view the panel owns; the view leaves any row it was in before.
     */
    private static LinearLayout newHost(Context context, View content) {
        LinearLayout host = new LinearLayout(context);
        host.setOrientation(LinearLayout.VERTICAL);
        host.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (content != null) {
            // A view can have only one parent and addView would throw IllegalStateException, so
            // the shared view is detached first; a second holder therefore takes it from the
            // first.
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            host.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return host;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        PinItem item = items.get(position);
        // Only the last payload counts. For example, a payload of 1 draws the button blank and
        // disabled, and a later payload of 0 (or any other Integer) draws it normally again; other
        // payloads or other row types get the full bind.
        if (item.type == PinItem.ItemType.TYPE_CHECK_STATUS && !payloads.isEmpty()
                && payloads.get(payloads.size() - 1) instanceof Integer) {
            bindCheckInButton((HostHolder) holder, item, ((Integer) payloads.get(payloads.size() - 1)) == 1);
            return;
        }
        // Without a matching payload, the row is fully rebound.
        onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final PinItem item = items.get(position);
        Context context = holder.itemView.getContext();
        switch (item.type) {
            case TYPE_MEDIA: {
                MediaHolder mediaHolder = (MediaHolder) holder;
                final GroupMedia media = item.data;
                // The placeholder picture is used when the row has no media or when displayObject
                // returns false.
                if (media == null || !imageLoader.displayObject(media, mediaHolder.image)) {
                    mediaHolder.image.setImageResource(R.drawable.place_holder_pic2);
                }
                // The play icon shows only for GroupMember media, which PinItem.ofGroupMember uses
                // for videos; photos hide it.
                mediaHolder.playIcon.setVisibility(media instanceof GroupMember ? View.VISIBLE : View.GONE);
                mediaHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The captured media, which may be null, is passed on as is.
                        listener.onMediaClick(media);
                    }
                });
                break;
            }
            case TYPE_CHECK_STATUS:
                // A full bind always draws the button as not checking in, so a full refresh ends
                // the in-progress look.
                bindCheckInButton((HostHolder) holder, item, false);
                break;
            case TYPE_MEMBER: {
                final InputHolder inputHolder = (InputHolder) holder;
                Member member = item.member;
                // With no member the guest picture is shown.
                Certificate avatar = member != null ? member.getAvatar() : null;
                if (avatar == null || !imageLoader.displayItem(avatar, inputHolder.avatar)) {
                    inputHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }
                // The send listener is set on every bind so it reads this holder's own input field
                // when tapped.
                inputHolder.sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text stays when the panel refuses it, for another try.
                        if (listener.onReport(inputHolder.commentInput.getText().toString())) {
                            inputHolder.commentInput.setText("");
                        }
                    }
                });
                break;
            }
            case TYPE_COMMENT: {
                CommentHolder commentHolder = (CommentHolder) holder;
                final CommentItem comment = item.comment;
                Member author = item.member;
                // With no author the row shows the guest picture and an empty name.
                Certificate avatar = author != null ? author.getAvatar() : null;
                if (avatar == null || !imageLoader.displayItem(avatar, commentHolder.avatar)) {
                    commentHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }
                commentHolder.nameText.setText(author != null ? author.getName() : "");
                // The time is shown relative to now through TimeUtils, from the comment's creation
                // time.
                commentHolder.timeText.setText(TimeUtils.formatRelativeTime(context, comment.getCreatedTime()));
                commentHolder.contentText.setText(comment.getContent());
                // Visibility is set on every bind so the more button shows whatever state the
                // recycled view had.
                commentHolder.moreButton.setVisibility(View.VISIBLE);
                commentHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCommentClick(comment);
                    }
                });
                break;
            }
            case TYPE_MORE_LINK:
                // Tapping the more-comments row asks the listener to refresh.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRefresh();
                    }
                });
                break;
            // Header and divider rows show nothing item-specific, so they need no binding.
            default:
                break;
        }
    }

    /**
     * The member's check-in button: disabled and empty while a check-in runs, otherwise "checked
     * in" or "check in", enabled when the member may check in at the pin now.
     */
    private void bindCheckInButton(HostHolder holder, PinItem item, boolean checkingIn) {
        TextView button = holder.button;
        // Holders created without a button (header, divider, more link) have nothing to update.
        if (button == null) {
            return;
        }
        final Pin pin = item.pin;
        Member member = item.member;
        // Without both a pin and a member the button is hidden; a later bind with both shows it
        // again.
        if (pin == null || member == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        // enabled depends only on canCheckIn and the payload, while checked only picks the label;
        // a member who has checked in keeps an enabled button if canCheckIn still allows it.
        boolean enabled = !checkingIn && GroupViewManager.canCheckIn(pin, member.getId());
        boolean checked = GroupViewManager.hasCheckedIn(pin, member.getId());
        button.setText(checkingIn ? "" : button.getContext().getString(checked ? R.string.title_checked_in : R.string.title_check_in));
        button.setBackgroundResource(enabled ? R.drawable.shape_background_mini : R.drawable.shape_background_mini_disable);
        button.setTextColor(button.getResources().getColor(enabled ? R.color.dw_white : R.color.dw_gray5));
        button.setEnabled(enabled);
        // The listener is attached even when the button is disabled; setEnabled(false) keeps taps
        // from reaching it.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCheckIn(pin);
            }
        });
    }

    /**
     * Used for the header, check-in status, divider and more-link rows; button is non-null only
     * for check-in status.
     */
    static class HostHolder extends RecyclerView.ViewHolder {
        final TextView button;

        HostHolder(View itemView, TextView button) {
            super(itemView);
            this.button = button;
        }
    }

    static class MediaHolder extends RecyclerView.ViewHolder {
        final FNCropImageView image;
        final ImageView playIcon;

        MediaHolder(View itemView, FNCropImageView image, ImageView playIcon) {
            super(itemView);
            this.image = image;
            this.playIcon = playIcon;
        }
    }

    /**
     * Finds the input row's views by id in its layout and clips the avatar to a centred circle
     * once, at creation.
     */
    static class InputHolder extends RecyclerView.ViewHolder {
        final FNCropImageView avatar;
        final EditText commentInput;
        final ImageView sendButton;

        InputHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.img_comment_avatar);
            commentInput = itemView.findViewById(R.id.et_comment);
            sendButton = itemView.findViewById(R.id.img_send);
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    /**
     * Finds the comment row's views by id in its layout and clips the avatar to a centred circle
     * once, at creation.
     */
    static class CommentHolder extends RecyclerView.ViewHolder {
        final FNCropImageView avatar;
        final TextView nameText;
        final TextView timeText;
        final TextView contentText;
        final ImageView moreButton;

        CommentHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.img_comment_avatar);
            nameText = itemView.findViewById(R.id.txt_member_name);
            timeText = itemView.findViewById(R.id.txt_comment_time);
            contentText = itemView.findViewById(R.id.txt_comment_content);
            moreButton = itemView.findViewById(R.id.img_more);
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }
}
