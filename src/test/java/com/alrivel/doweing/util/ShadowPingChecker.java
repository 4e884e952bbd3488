package com.alrivel.doweing.util;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's ping program (/system/bin/ping), which this machine lacks: the server answers
 * unless a test sets reachable to false. For tests of jobs that check the connection before they
 * send (with instrumentedPackages = "com.alrivel.doweing.util").
 */
@Implements(PingChecker.class)
public class ShadowPingChecker {
    public static boolean reachable = true;

    @Implementation
    protected static boolean executePing(Context context) {
        return reachable;
    }
}
