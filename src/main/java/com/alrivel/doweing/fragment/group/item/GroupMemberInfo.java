package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;

import java.util.ArrayList;

/**
 * An entry of the media panel's list (built by GroupAlbum's factories): a photo or video of a pin
 * (member is the media, pin its pin), a drawing, a pin by kind (with its cover photo; a check-in
 * pin also with the members checked in), a post, a challenge or a route. id is the id of what
 * the entry shows (the media's for a media entry), info the member who made it (null when the
 * members were not known), and address the place name of a speed camera once looked up. Fields a
 * kind does not use are null.
 */
public class GroupMemberInfo {

    public enum ItemType {
        TYPE_MEDIA,
        TYPE_DRAWING,
        TYPE_PIN,
        TYPE_CHECK_IN_PIN,
        TYPE_AUDIO_GUIDE_PIN,
        TYPE_SPEED_CAM_PIN,
        TYPE_POST,
        TYPE_CHALLENGE,
        TYPE_ROUTE
    }

    public final ItemType type;
    public final long id;
    public final GroupInfo info;
    public GroupMedia member;
    public Pin pin;
    public Certificate cover;
    public ArrayList<Member> checkedInMembers;
    public Drawing drawing;
    public GroupPost post;
    public Challenge challenge;
    public Route route;
    public String address;

    protected GroupMemberInfo(ItemType type, long id, GroupInfo info) {
        this.type = type;
        this.id = id;
        this.info = info;
    }
}
