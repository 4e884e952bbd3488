package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.fragment.group.item.MemberComment;

import java.util.ArrayList;

/**
 * Opens every comment of a post, the post panel's "more comments" row; the screen is the one the
 * pin panel opens for a pin's comments (RealmProvider).
 */
public class PostDetailLoader {

    public static void load(GroupPost post, ArrayList<MemberComment> comments, boolean replaceRoot) {
        RealmProvider.show(post != null ? post.getTitle() : null, comments, replaceRoot);
    }
}
