/*
 * Binds CommentItem rows, each wrapping a challenge comment and its author, to views inflated from
 * a layout resource, and opens a bottom dialog for a comment's more button. Each bind wires the
 * button to showMenu with that row's comment. showMenu builds a new dialog every time, hides every
 * entry but delete and cancel, and passes the comment to the OnCommentDeleteListener only if the
 * comment reports itself deletable. The list is held by reference and replaced through setItems,
 * which notifies.
 */
package com.alrivel.doweing.fragment.group.item;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Path;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;

import java.util.ArrayList;

/**
 * The rows of the challenge comment dialog: author avatar and name, the comment and its time. The
 * "more" button opens a bottom menu whose delete entry is enabled only for a deletable comment;
 * choosing it hands the comment to the OnCommentDeleteListener, which removes the row with
 * setItems once the server has deleted it.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentHolder> {

    /**
     * Receives the model comment, not the row wrapper, after the menu has been dismissed.
     */
    public interface OnCommentDeleteListener {
        void onDelete(com.alrivel.doweing.challenge.CommentItem comment);
    }

    private final AutoScaler scaler;
    /**
     * The caller's list, read on every count and bind; it must not be null, since getItemCount
     * reads its size.
     */
    private ArrayList<CommentItem> items;
    /**
     * Optional; without one, choosing delete only dismisses the menu.
     */
    private OnCommentDeleteListener deleteListener;

    public CommentAdapter(AutoScaler scaler, ArrayList<CommentItem> items) {
        this.scaler = scaler;
        this.items = items;
    }

    public void setOnCommentDeleteListener(OnCommentDeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Shows this list from now on; it is kept by reference.
     */
    public void setItems(ArrayList<CommentItem> items) {
        this.items = items;
        // Notifies the whole data set, since this method cannot tell which rows changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public CommentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_group_pin_sliding_up_item4, parent, false);
        // Each inflated row is scaled once, at creation; a null scaler keeps the layout's sizes.
        if (scaler != null) {
            scaler.scaleView(view);
        }
        return new CommentHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentHolder holder, int position) {
        CommentItem item = items.get(position);
        final com.alrivel.doweing.challenge.CommentItem comment = item.getChallengeComment();
        Member author = item.getMember();
        Context context = holder.itemView.getContext();

        Certificate avatar = author != null ? author.getAvatar() : null;
        // Falls back to the guest avatar when the author or avatar is missing or displayItem
        // returns false.
        if (avatar == null || !ImageLoaderManager.getInstance().displayItem(avatar, holder.avatar)) {
            holder.avatar.setImageResource(R.drawable.group_avatar_guest);
        }
        // A missing author shows an empty name.
        holder.nameText.setText(author != null ? author.getName() : "");
        holder.timeText.setText(TimeUtils.formatRelativeTime(context, comment.getCreatedTime()));
        holder.contentText.setText(comment.getContent());
        // Set visible on every bind, so the button shows on each row whatever the layout's
        // default.
        holder.moreButton.setVisibility(View.VISIBLE);
        // Captures this row's comment, since the holder is reused for other rows.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v.getContext(), comment);
            }
        });
    }

    private void showMenu(Context context, final com.alrivel.doweing.challenge.CommentItem comment) {
        // A new dialog is built on each tap; the adapter keeps no reference to it.
        final Dialog dialog = new Dialog(context, R.style.BottomDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_pin_more_circle, null);
        if (scaler != null) {
            scaler.scaleView(view);
        }
        dialog.setContentView(view);
        // The shared menu layout also has edit, resend and share entries, which are hidden here so
        // only delete and cancel remain.
        view.findViewById(R.id.txt_edit).setVisibility(View.GONE);
        view.findViewById(R.id.txt_resend).setVisibility(View.GONE);
        view.findViewById(R.id.txt_share).setVisibility(View.GONE);
        TextView deleteText = view.findViewById(R.id.txt_delete);
        deleteText.setVisibility(View.VISIBLE);

        // Read after setContentView, because a view inflated with a null parent has no layout
        // params until the dialog window adds it; the width is set to the full screen width in
        // pixels so the sheet spans the bottom edge.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        // A comment that is not deletable keeps its delete entry visible but grey and without a
        // listener, so tapping it does nothing.
        if (comment.isDeletable()) {
            deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is dismissed before the listener runs, so it is gone whatever the
                    // listener does next.
                    dialog.dismiss();
                    if (deleteListener != null) {
                        deleteListener.onDelete(comment);
                    }
                }
            });
        } else {
            deleteText.setTextColor(context.getResources().getColor(R.color.dw_gray5));
        }
        view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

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
            // The circle crop is set once per holder, and recycled holders keep it.
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }
}
