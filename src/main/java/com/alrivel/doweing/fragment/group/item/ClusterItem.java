package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the cluster panel: one pin of a map cluster, with its cover photo (null when it has
 * none), the member who made it (null when the members were not known) and, for a check-in pin,
 * the members checked in. locationText is the pin's place name, filled in later by the panel
 * (null until then).
 */
public class ClusterItem {

    public enum ItemType {
        TYPE_NORMAL_PIN,
        TYPE_CHECK_IN_PIN,
        TYPE_AUDIO_GUIDE_PIN,
        TYPE_SPEED_CAM_PIN
    }

    public final ItemType type;
    public final Pin pin;
    public final Certificate cover;
    public final GroupInfo user;
    public final List<Member> checkInMembers;
    public String locationText;

    private ClusterItem(ItemType type, Pin pin, Certificate cover, GroupInfo user, List<Member> checkInMembers) {
        this.type = type;
        this.pin = pin;
        this.cover = cover;
        this.user = user;
        this.checkInMembers = checkInMembers;
    }

    public static ClusterItem createNormal(Pin pin, Certificate cover, GroupInfo user) {
        return new ClusterItem(ItemType.TYPE_NORMAL_PIN, pin, cover, user, new ArrayList<Member>());
    }

    public static ClusterItem createCheckIn(Pin pin, Certificate cover, GroupInfo user, List<Member> checkInMembers) {
        return new ClusterItem(ItemType.TYPE_CHECK_IN_PIN, pin, cover, user, checkInMembers);
    }

    public static ClusterItem createAudioGuide(Pin pin, Certificate cover, GroupInfo user) {
        return new ClusterItem(ItemType.TYPE_AUDIO_GUIDE_PIN, pin, cover, user, new ArrayList<Member>());
    }

    public static ClusterItem createSpeedCam(Pin pin, GroupInfo user) {
        return new ClusterItem(ItemType.TYPE_SPEED_CAM_PIN, pin, null, user, new ArrayList<Member>());
    }
}
