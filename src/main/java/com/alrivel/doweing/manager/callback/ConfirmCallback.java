package com.alrivel.doweing.manager.callback;

/**
 * Answer to a start or stop request of AccountManager. When confirmed is true the caller stores
 * its own state and then runs done on the main thread; otherwise it runs done at once. done
 * tells AccountManager's listeners about the change.
 */
public interface ConfirmCallback {
    void onResult(boolean confirmed, Runnable done);
}
