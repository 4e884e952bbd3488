/*
 * Builds a full-screen dialog listing the comments of one challenge: it inflates and scales the
 * layout, closes on the back image, and wires deletion through CommentDeleter. The same items list
 * goes to CommentAdapter and to CommentDeleter, so a deletion confirmed by CommentDeleteCallback
 * edits the list the adapter was built from.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.fragment.group.item.CommentAdapter;
import com.alrivel.doweing.fragment.group.item.CommentItem;
import com.alrivel.doweing.widget.AutoScaler;

import java.util.ArrayList;

public class CommentsDialog extends Dialog {
    private AutoScaler scaler;
    private ImageView backButton;
    private RecyclerView commentList;

    public CommentsDialog(@NonNull Context context, Challenge challenge, ArrayList<CommentItem> items) {
        super(context, R.style.FullScreenDialogRightStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.dialog_challenge_comments, null);

        scaler = new AutoScaler(context, 1080, 1920, 0);
        scaler.scaleView(rootView);

        backButton = rootView.findViewById(R.id.img_back);
        commentList = rootView.findViewById(R.id.rv_items);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final CommentAdapter commentAdapter = new CommentAdapter(scaler, items);
        // The deleter keeps this dialog so its callback can check isShowing and use the dialog's
        // context for messages.
        commentAdapter.setOnCommentDeleteListener(new CommentDeleter(this, challenge, items, commentAdapter));
        commentList.setAdapter(commentAdapter);

        this.setContentView(rootView);
    }
}
