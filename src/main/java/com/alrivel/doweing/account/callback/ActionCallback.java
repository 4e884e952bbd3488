package com.alrivel.doweing.account.callback;

/**
 * Answer to AccountManager.startTracking(Activity, StatusInfo, ActionCallback) and
 * stopTracking(long, ActionCallback); used like ConfirmCallback.
 */
public interface ActionCallback {
    void onResult(boolean success, Runnable done);
}
