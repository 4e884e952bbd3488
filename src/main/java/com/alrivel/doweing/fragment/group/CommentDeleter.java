/*
 * Takes delete requests from the comment adapter and sends them to ChallengeService for this
 * dialog's challenge. It keeps the dialog, the comment list and the adapter in package-visible
 * fields, so CommentDeleteCallback can update them when the result arrives.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.ChallengeService;
import com.alrivel.doweing.fragment.group.item.CommentAdapter;
import com.alrivel.doweing.fragment.group.item.CommentItem;

import java.util.ArrayList;

class CommentDeleter implements CommentAdapter.OnCommentDeleteListener {
    final CommentsDialog dialog;
    final Challenge challenge;
    final ArrayList<CommentItem> list;
    final CommentAdapter adapter;

    CommentDeleter(CommentsDialog dialog, Challenge challenge, ArrayList<CommentItem> items, CommentAdapter adapter) {
        this.dialog = dialog;
        this.challenge = challenge;
        this.list = items;
        this.adapter = adapter;
    }

    @Override
    public void onDelete(com.alrivel.doweing.challenge.CommentItem comment) {
        ChallengeService.deleteChallengeComment(challenge, comment, new CommentDeleteCallback(this));
    }
}
