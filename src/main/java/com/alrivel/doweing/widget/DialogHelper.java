/*
 * Every public method ends in the private six-argument show(), which builds an FNAlertDialog of
 * the given type, sets its title and text, installs a confirm listener, attaches any dismiss
 * listener and shows it. Most public names are aliases. All the title-and-message variants make
 * the same normal-type dialog, whatever their name says. All three ApiError variants go through
 * showResolvedDialog to the warning type. No public method returns the dialog, so a caller can
 * only reach it through its listeners.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.content.DialogInterface;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;

/**
 * The app's one-button alerts. A message alert is a normal dialog; an alert for a failed request
 * is a warning dialog whose text is the error's message. Without a confirm listener the confirm
 * button closes the dialog.
 */
public class DialogHelper {

    /**
     * The two types are passed straight to the FNAlertDialog constructor; what each one looks like
     * is up to that class.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_WARNING = 3;

    private static FNAlertDialog show(Context context, int type, String title, String message,
                                      FNAlertDialog.OnSweetClickListener confirmListener,
                                      DialogInterface.OnDismissListener dismissListener) {
        FNAlertDialog dialog = new FNAlertDialog(context, type);
        dialog.setTitleText(title);
        dialog.setContentText(message);
        // A caller's listener replaces this default entirely, so a custom confirm action must call
        // dismiss() itself or the dialog stays open.
        if (confirmListener == null) {
            confirmListener = new FNAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(FNAlertDialog alert) {
                    alert.dismiss();
                }
            };
        }
        dialog.setConfirmClickListener(confirmListener);
        // A null dismiss listener is simply not set, so nothing runs when the dialog closes.
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        // The dialog is already showing when it is returned.
        dialog.show();
        return dialog;
    }

    // ---- a title and a message ----

    public static void showMessageDialog(Context context, String title, String message) {
        // With both listeners null, confirm just closes the dialog and nothing runs when it
        // closes.
        show(context, TYPE_NORMAL, title, message, null, null);
    }

    public static void showMessage(Context context, String title, String message) {
        showMessageDialog(context, title, message);
    }

    public static void showErrorDialog(Context context, String title, String message) {
        showMessageDialog(context, title, message);
    }

    public static void showErrorMessage(Context context, String title, String message) {
        showMessageDialog(context, title, message);
    }

    public static void showAlert(Context context, String title, String message) {
        showMessageDialog(context, title, message);
    }

    /**
     * This still uses the normal type; only the overloads that take an ApiError show the warning
     * type.
     */
    public static void showWarning(Context context, String title, String message) {
        showMessageDialog(context, title, message);
    }

    /**
     * Without a listener this matches showMessageDialog; the four-argument overload below is the
     * one that differs.
     */
    public static void showSuccess(Context context, String title, String message) {
        showMessageDialog(context, title, message);
    }

    public static void showSuccessDialog(Context context, String title, String message) {
        showMessageDialog(context, title, message);
    }

    /**
     * The listener runs on confirm instead of the default close; it must close the dialog itself.
     */
    public static void showSuccess(Context context, String title, String message,
                                   FNAlertDialog.OnSweetClickListener confirmListener) {
        // A null confirmListener falls back to the default close, the same as showMessageDialog.
        show(context, TYPE_NORMAL, title, message, confirmListener, null);
    }

    /**
     * dismissListener runs however the dialog closes.
     */
    public static void showCustomDialog(Context context, String title, String message,
                                        FNAlertDialog.OnSweetClickListener confirmListener,
                                        DialogInterface.OnDismissListener dismissListener) {
        show(context, TYPE_NORMAL, title, message, confirmListener, dismissListener);
    }

    public static void showDismissDialog(Context context, String title, String message,
                                         FNAlertDialog.OnSweetClickListener confirmListener,
                                         DialogInterface.OnDismissListener dismissListener) {
        // Same as showCustomDialog, argument for argument.
        showCustomDialog(context, title, message, confirmListener, dismissListener);
    }

    // ---- a title and a failed request ----

    /**
     * The text is the error's message; a null error shows the title alone.
     */
    public static void showResolvedDialog(Context context, String title, ApiError error) {
        // A null error, or an error whose message is null, passes null as the text.
        show(context, TYPE_WARNING, title, error != null ? error.message : null, null, null);
    }

    public static void showError(Context context, String title, ApiError error) {
        showResolvedDialog(context, title, error);
    }

    public static void showErrorDialog(Context context, String title, ApiError error) {
        showResolvedDialog(context, title, error);
    }

    /**
     * This public three-argument show differs from the private one only by its parameter list and
     * just forwards to showResolvedDialog.
     */
    public static void show(Context context, String title, ApiError error) {
        showResolvedDialog(context, title, error);
    }
}
