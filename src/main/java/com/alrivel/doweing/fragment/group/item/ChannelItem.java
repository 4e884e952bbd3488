package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.Group;

/**
 * A row of the group drawer's channel list: a channel, or the "new channel" entry, which has a
 * label and no channel.
 */
public class ChannelItem {

    public final Group channel;
    public final String label;
    public boolean selected;

    public ChannelItem(Group channel, boolean selected) {
        this.channel = channel;
        this.label = null;
        this.selected = selected;
    }

    public ChannelItem(String label) {
        this.channel = null;
        this.label = label;
        this.selected = false;
    }
}
