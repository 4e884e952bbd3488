package com.alrivel.doweing.manager.callback;

/**
 * Answer to AccountManager.stopSharing; used like ConfirmCallback.
 */
public interface StopSharingCallback {
    void onResult(boolean success, Runnable done);
}
