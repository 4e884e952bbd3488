/*
 * Builds GroupMemberInfo entries through static factories, one for each kind of content. Each
 * entry starts with its type, the id of what it shows and its owner, and only the fields of that
 * kind are filled in. The pin factories share a private ofPin that sets pin and cover, and the
 * check-in factory adds the member list on top of it.
 */
package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;

import java.util.ArrayList;

/**
 * The media panel's list entries as the list loader builds them; see GroupMemberInfo, the type
 * the panel and its adapter read them as. owner is the member who made what the entry shows.
 */
public class GroupAlbum extends GroupMemberInfo {

    /**
     * Private, so entries come only from the factories below; owner becomes the inherited info
     * field.
     */
    private GroupAlbum(ItemType type, long id, GroupInfo owner) {
        super(type, id, owner);
    }

    /** A video or other media of a pin. */
    public static GroupAlbum ofMember(GroupMember media, Pin pin, GroupInfo owner) {
        // The id is the media's, not the pin's; the pin is kept alongside so the entry knows which
        // pin the media belongs to.
        GroupAlbum album = new GroupAlbum(ItemType.TYPE_MEDIA, media.getId(), owner);
        album.member = media;
        album.pin = pin;
        return album;
    }

    /** A photo of a pin. */
    public static GroupAlbum ofCertificate(Certificate photo, Pin pin, GroupInfo owner) {
        // A photo goes into the same member field as other media and shares TYPE_MEDIA, so the two
        // are told apart by the object held, not by the type.
        GroupAlbum album = new GroupAlbum(ItemType.TYPE_MEDIA, photo.getId(), owner);
        album.member = photo;
        album.pin = pin;
        return album;
    }

    public static GroupAlbum ofDrawing(Drawing drawing, GroupInfo owner) {
        GroupAlbum album = new GroupAlbum(ItemType.TYPE_DRAWING, drawing.getId(), owner);
        album.drawing = drawing;
        return album;
    }

    public static GroupAlbum ofPin(Pin pin, Certificate cover, GroupInfo owner) {
        // Built the same way as the other pin kinds, differing only in type.
        return ofPin(ItemType.TYPE_PIN, pin, cover, owner);
    }

    public static GroupAlbum ofCheckIn(Pin pin, Certificate cover, GroupInfo owner, ArrayList<Member> checkedInMembers) {
        GroupAlbum album = ofPin(ItemType.TYPE_CHECK_IN_PIN, pin, cover, owner);
        // Check-in is the only pin kind that sets checkedInMembers; on the other kinds it stays
        // null.
        album.checkedInMembers = checkedInMembers;
        return album;
    }

    public static GroupAlbum ofAudioGuide(Pin pin, Certificate cover, GroupInfo owner) {
        return ofPin(ItemType.TYPE_AUDIO_GUIDE_PIN, pin, cover, owner);
    }

    public static GroupAlbum ofSpeedCam(Pin pin, GroupInfo owner) {
        // A speed camera has no cover, so cover is null.
        return ofPin(ItemType.TYPE_SPEED_CAM_PIN, pin, null, owner);
    }

    private static GroupAlbum ofPin(ItemType type, Pin pin, Certificate cover, GroupInfo owner) {
        // For every pin kind the id is the pin's own id.
        GroupAlbum album = new GroupAlbum(type, pin.getId(), owner);
        album.pin = pin;
        album.cover = cover;
        return album;
    }

    public static GroupAlbum ofPost(GroupPost post, GroupInfo owner) {
        GroupAlbum album = new GroupAlbum(ItemType.TYPE_POST, post.getId(), owner);
        album.post = post;
        return album;
    }

    public static GroupAlbum ofChallenge(Challenge challenge, GroupInfo owner) {
        GroupAlbum album = new GroupAlbum(ItemType.TYPE_CHALLENGE, challenge.getId(), owner);
        album.challenge = challenge;
        return album;
    }

    public static GroupAlbum ofRoute(Route route, GroupInfo owner) {
        GroupAlbum album = new GroupAlbum(ItemType.TYPE_ROUTE, route.getId(), owner);
        album.route = route;
        return album;
    }
}
