/*
 * Declares three notifications for a group sharing flow: cancel, dismiss, and a share error with a
 * code and label.
 */
package com.alrivel.doweing.fragment.group;

public interface GroupSharingCallback {
    void onCancel();
    void onDismiss();
    void onShareError(int errorCode, String errorLabel);
}
