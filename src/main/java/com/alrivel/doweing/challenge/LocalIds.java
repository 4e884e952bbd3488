package com.alrivel.doweing.challenge;

/**
 * Ids for items written on this device and not yet known to the server (chats, post previews):
 * negative, so they never meet a server id, and unique within this install.
 */
final class LocalIds {
    private static long last;

    private LocalIds() {
    }

    /** The negated current time in milliseconds, or one below the last id when that is lower. */
    static synchronized long next() {
        long id = -System.currentTimeMillis();
        if (id >= last) id = last - 1;
        last = id;
        return id;
    }
}
