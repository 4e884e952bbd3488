package com.alrivel.doweing.manager.callback;

/**
 * Answer to AccountManager.startSharing and stopSharing for callers that pass one callback type
 * to both; it is a ConfirmCallback and a StopSharingCallback.
 */
public interface ShareCallback extends ConfirmCallback, StopSharingCallback {
}
