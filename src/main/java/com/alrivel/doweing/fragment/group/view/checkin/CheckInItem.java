package com.alrivel.doweing.fragment.group.view.checkin;

import com.alrivel.doweing.challenge.MediaFile;

/**
 * A row of a check-in list. viewType 0 is a member (avatar, name, check-in time in milliseconds,
 * status 0 not checked in, 1 or 2 checked in by type); 1 is a "more" row and 2 the row shown
 * when nobody matches, both without member data. state and checkInTime are the same values as
 * status and time.
 */
public class CheckInItem {

    public final int viewType;
    public final MediaFile avatar;
    public final String name;
    public final long time;
    public final long checkInTime;
    public final int status;
    public final int state;

    public CheckInItem(int viewType, MediaFile avatar, String name, long time, int status) {
        this.viewType = viewType;
        this.avatar = avatar;
        this.name = name;
        this.time = time;
        this.checkInTime = time;
        this.status = status;
        this.state = status;
    }
}
