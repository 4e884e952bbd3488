package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;

/**
 * A row of the pin panel: the header (the pin card), a photo or video of the pin (one grid cell),
 * the check-in status of a member at a check-in pin (with that member's check-in comment, null
 * when none) and the divider under it, the comment input of a member, a member's comment, or the
 * "more comments" link. Fields a type does not use are null.
 */
public class PinItem {

    public enum ItemType {
        TYPE_HEADER,
        TYPE_MEDIA,
        TYPE_CHECK_STATUS,
        TYPE_CHECK_DIVIDER,
        TYPE_MEMBER,
        TYPE_COMMENT,
        TYPE_MORE_LINK
    }

    public final ItemType type;
    public GroupMedia data;
    public Member member;
    public CommentItem comment;
    public CommentItem checkInComment;
    public Pin pin;

    private PinItem(ItemType type) {
        this.type = type;
    }

    public static PinItem header() {
        return new PinItem(ItemType.TYPE_HEADER);
    }

    /** A video of the pin. */
    public static PinItem ofGroupMember(GroupMember video) {
        PinItem item = new PinItem(ItemType.TYPE_MEDIA);
        item.data = video;
        return item;
    }

    /** A photo of the pin. */
    public static PinItem ofMedia(Certificate photo) {
        PinItem item = new PinItem(ItemType.TYPE_MEDIA);
        item.data = photo;
        return item;
    }

    public static PinItem ofCheckInStatus(CommentItem checkInComment, Member member, Pin pin) {
        PinItem item = new PinItem(ItemType.TYPE_CHECK_STATUS);
        item.checkInComment = checkInComment;
        item.member = member;
        item.pin = pin;
        return item;
    }

    public static PinItem ofCheckInDivider() {
        return new PinItem(ItemType.TYPE_CHECK_DIVIDER);
    }

    /** The comment input, with the avatar of the member who writes. */
    public static PinItem ofMember(Member member) {
        PinItem item = new PinItem(ItemType.TYPE_MEMBER);
        item.member = member;
        return item;
    }

    public static PinItem ofComment(CommentItem comment, Member author) {
        PinItem item = new PinItem(ItemType.TYPE_COMMENT);
        item.comment = comment;
        item.member = author;
        return item;
    }

    public static PinItem ofMoreLink() {
        return new PinItem(ItemType.TYPE_MORE_LINK);
    }
}
