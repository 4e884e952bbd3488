/*
 * Handles the result of a comment deletion started by CommentDeleter. On success it removes the
 * first matching item from the shared list, passes the list back to the adapter and shows a
 * confirmation. On failure it shows a dialog built from the error.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.callback.DeleteCommentListener;
import com.alrivel.doweing.fragment.group.item.CommentItem;
import com.alrivel.doweing.widget.DialogHelper;

class CommentDeleteCallback implements DeleteCommentListener<Challenge, com.alrivel.doweing.challenge.CommentItem> {
    final CommentDeleter deleter;

    CommentDeleteCallback(CommentDeleter deleter) {
        this.deleter = deleter;
    }

    @Override
    public void onResult(ApiError error, Challenge challenge, com.alrivel.doweing.challenge.CommentItem comment) {
        // A result that arrives after the comments dialog has closed is dropped.
        if (!deleter.dialog.isShowing()) {
           return;
        }

        if (error == null) {
            for (CommentItem item : deleter.list) {
                if (item.getChallengeComment().equals(comment)) {
                    deleter.list.remove(item);
                    // Stopping right after the removal keeps the for-each loop from advancing over
                    // a modified list, which would throw ConcurrentModificationException.
                    break;
                }
            }

            deleter.adapter.setItems(deleter.list);
            DialogHelper.showErrorDialog(deleter.dialog.getContext(),
                    deleter.dialog.getContext().getString(R.string.delete_comment_title),
                    deleter.dialog.getContext().getString(R.string.msg_delete_comment_successfully));
        } else {
            DialogHelper.showResolvedDialog(deleter.dialog.getContext(),
                    deleter.dialog.getContext().getString(R.string.msg_delete_comment_failed), error);
        }
    }
}
