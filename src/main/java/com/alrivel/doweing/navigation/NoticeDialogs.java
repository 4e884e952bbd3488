package com.alrivel.doweing.navigation;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.SettingsHelper;
import signin.SignIn;
import com.alrivel.doweing.home.HomeFragment;
import com.alrivel.doweing.notification.PushMessageService;
import com.alrivel.doweing.ui.FragmentNavigator;

/**
 * What the app shows when no account is signed in (SettingsHelper has no current user): a notice
 * that stays until an account is there. OK looks again, signs in through the sign-in stand-in
 * (stubs/java/signin) when it holds an account, registers the device for push, and goes on to the
 * home screen once a user is there; Exit closes the app.
 */
public class NoticeDialogs {

    /**
     * clearScreens true takes every screen off first, so nothing stays behind the notice.
     */
    public static void show(boolean clearScreens) {
        FragmentNavigator navigator = FragmentNavigator.getInstance();
        final FragmentActivity activity = navigator.getActivity();
        if (clearScreens) {
            navigator.clear();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.alert_reminder_title);
        builder.setMessage(R.string.alert_no_account);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GroupInfo group = SettingsHelper.getInstance().getCurrentGroup();
                if (group != null) {
                    HomeFragment.newInstance(true, group, true);
                } else if (SignIn.hasAccount()) {
                    SignIn.signIn(activity, new SignIn.Callback() {
                        @Override
                        public void onSignedIn(GroupInfo user) {
                            if (user != null) {
                                PushMessageService.registerDevice();
                                HomeFragment.newInstance(true, user, true);
                            } else {
                                show(false);
                            }
                        }
                    });
                } else {
                    show(false);
                }
            }
        });
        builder.setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.show();
    }
}
