package com.alrivel.doweing.challenge;

/**
 * Another name for a group (a channel is a group of type CHANNEL); Group2 implements it.
 */
public interface ChannelInfo {

    long getId();

    String getName();
}
