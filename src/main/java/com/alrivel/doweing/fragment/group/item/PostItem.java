package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.ErrorItem;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;

import java.util.ArrayList;

/**
 * A row of the post panel: the header (the panel's own main layout), a block of the post (title
 * or body text, photos, pin, route, drawing, YouTube video, or a block whose item is gone), the
 * comment input of a member, a member's comment, or the "more comments" button. The adapter uses
 * the type's ordinal as view type. Fields a type does not use are null.
 */
public class PostItem {

    public enum PostItemType {
        TYPE_MAIN_LAYOUT,
        TYPE_TITLE,
        TYPE_BODY,
        TYPE_PHOTO,
        TYPE_PIN,
        TYPE_ROUTE,
        TYPE_DRAWING,
        TYPE_YOUTUBE,
        TYPE_ADD_COMMENT,
        TYPE_COMMENT,
        TYPE_MORE_BTN,
        TYPE_ERROR
    }

    public final PostItemType type;
    public String text;
    public ArrayList<Certificate> photos;
    public Pin pin;
    public Route route;
    public Drawing drawing;
    public String videoUrl;
    public GroupInfo groupInfo;
    public CommentItem comment;
    public ErrorItem error;

    private PostItem(PostItemType type) {
        this.type = type;
    }

    public static PostItem header() {
        return new PostItem(PostItemType.TYPE_MAIN_LAYOUT);
    }

    public static PostItem title(String title) {
        PostItem item = new PostItem(PostItemType.TYPE_TITLE);
        item.text = title;
        return item;
    }

    public static PostItem body(String body) {
        PostItem item = new PostItem(PostItemType.TYPE_BODY);
        item.text = body;
        return item;
    }

    public static PostItem photos(ArrayList<Certificate> photos) {
        PostItem item = new PostItem(PostItemType.TYPE_PHOTO);
        item.photos = photos;
        return item;
    }

    public static PostItem pin(Pin pin) {
        PostItem item = new PostItem(PostItemType.TYPE_PIN);
        item.pin = pin;
        return item;
    }

    public static PostItem route(Route route) {
        PostItem item = new PostItem(PostItemType.TYPE_ROUTE);
        item.route = route;
        return item;
    }

    public static PostItem drawing(Drawing drawing) {
        PostItem item = new PostItem(PostItemType.TYPE_DRAWING);
        item.drawing = drawing;
        return item;
    }

    public static PostItem youtube(String videoUrl) {
        PostItem item = new PostItem(PostItemType.TYPE_YOUTUBE);
        item.videoUrl = videoUrl;
        return item;
    }

    public static PostItem error(ErrorItem error) {
        PostItem item = new PostItem(PostItemType.TYPE_ERROR);
        item.error = error;
        return item;
    }

    /** The comment input, with the avatar of the member who writes. */
    public static PostItem addComment(GroupInfo member) {
        PostItem item = new PostItem(PostItemType.TYPE_ADD_COMMENT);
        item.groupInfo = member;
        return item;
    }

    public static PostItem comment(CommentItem comment, GroupInfo member) {
        PostItem item = new PostItem(PostItemType.TYPE_COMMENT);
        item.comment = comment;
        item.groupInfo = member;
        return item;
    }

    public static PostItem more() {
        return new PostItem(PostItemType.TYPE_MORE_BTN);
    }
}
