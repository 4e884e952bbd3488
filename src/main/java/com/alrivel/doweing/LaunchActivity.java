/*
 * Shows a launch screen and then opens MainActivity. onCreate locks the orientation from the logo
 * images' proportions and shows the matching logo, then checks eight runtime permissions. If any
 * are missing it requests them, and onRequestPermissionsResult checks again, showing a dialog that
 * re-requests or exits until none are missing. Once nothing is missing, scheduleLaunch starts
 * MainActivity after 1500 ms, or at once for a recognised notification payload, passing on the
 * launching intent's extras the first time. Back must be pressed twice within 2000 ms to leave.
 */
package com.alrivel.doweing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.alrivel.doweing.widget.AutoScaler;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.CHANGE_WIFI_MULTICAST_STATE;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

public class LaunchActivity extends Activity {
    /**
     * Set by the first back press and reset by a runnable 2000 ms later; a second press while it
     * is set runs the default back handling.
     */
    private boolean backPressedOnce = false;
    /**
     * Cleared on the first start of MainActivity, so the launching extras are forwarded at most
     * once.
     */
    private boolean passIntentExtras = true;

    private AutoScaler screenScaler;
    private RelativeLayout logoContainer;
    private ImageView logoImage;

    /**
     * Copies every extra of the launching intent into the MainActivity intent, then finishes so
     * that back from MainActivity does not return to this screen.
     */
    private void startMainActivity() {
        Intent intent = getIntent();
        Intent newIntent = new Intent(this, MainActivity.class);
        if (passIntentExtras && intent != null) {
            newIntent.putExtras(intent);
        }
        // Cleared even when nothing was copied, for example when getIntent returned null.
        passIntentExtras = false;
        startActivity(newIntent);
        finish();
    }

    /**
     * Checks the eight permissions in a fixed order and returns those not granted; an empty array
     * means all are granted. If only READ_EXTERNAL_STORAGE and READ_PHONE_STATE are missing, the
     * result is those two, in that order.
     */
    private String[] getMissingPermissions(final Context context) {
        List<String> permissions = new ArrayList<>();
        if (PermissionChecker.checkSelfPermission(context, READ_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            permissions.add(READ_EXTERNAL_STORAGE);
        }
        if (PermissionChecker.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            permissions.add(WRITE_EXTERNAL_STORAGE);
        }
        if (PermissionChecker.checkSelfPermission(context, INTERNET) != PERMISSION_GRANTED) {
            permissions.add(INTERNET);
        }
        if (PermissionChecker.checkSelfPermission(context, ACCESS_NETWORK_STATE) != PERMISSION_GRANTED) {
            permissions.add(ACCESS_NETWORK_STATE);
        }
        if (PermissionChecker.checkSelfPermission(context, ACCESS_WIFI_STATE) != PERMISSION_GRANTED) {
            permissions.add(ACCESS_WIFI_STATE);
        }
        if (PermissionChecker.checkSelfPermission(context, CHANGE_WIFI_STATE) != PERMISSION_GRANTED) {
            permissions.add(CHANGE_WIFI_STATE);
        }
        if (PermissionChecker.checkSelfPermission(context, READ_PHONE_STATE) != PERMISSION_GRANTED) {
            permissions.add(READ_PHONE_STATE);
        }
        if (PermissionChecker.checkSelfPermission(context, CHANGE_WIFI_MULTICAST_STATE) != PERMISSION_GRANTED) {
            permissions.add(CHANGE_WIFI_MULTICAST_STATE);
        }
        return permissions.toArray(new String[]{});
    }

    private void scheduleLaunch() {
        Bundle extras = getIntent().getExtras();
        boolean isNotify = false;
        if (extras != null) {
            String type = extras.getString("type");
            if (type != null) {
                // && binds tighter than ||, so each line is one whole case: a type plus both of
                // its required keys. A "message.created" payload with "group" but no "user" gives
                // false and keeps the 1500 ms delay.
                isNotify = type.equals("user.invited") && extras.containsKey("group") && extras.containsKey("inviter")
                        || type.equals("message.created") && extras.containsKey("group") && extras.containsKey("user")
                        || type.equals("comment.created") && extras.containsKey("group") && extras.containsKey("user");
            }
            // A true "foreground_service" extra forces an immediate launch, whatever the type.
            if (extras.getBoolean("foreground_service", false)) {
                isNotify = true;
            }
        }
        // The delay is measured on the logo view's handler; the user may leave during the 1500 ms,
        // so the runnable checks isDestroyed before starting MainActivity.
        logoContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                startMainActivity();
            }
        }, isNotify ? 0 : 1500);
    }

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            MyApplication.showToast(R.string.msg_back_again, Toast.LENGTH_SHORT);
            MyApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the orientation from the current resources, not from newConfig, and uses the same
        // logo choice as onCreate.
        logoImage.setImageResource(getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT ? R.drawable.logo : R.drawable.logo_land);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        screenScaler = new AutoScaler(this, 1080, 1920, 0);
        screenScaler.scaleView(findViewById(R.id.activity_launch));

        logoContainer = findViewById(R.id.rl_logo);
        logoImage = findViewById(R.id.img_logo);

        BitmapFactory.Options option = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeResource only fills outWidth and outHeight and allocates
        // no bitmap; the second decode reuses the same options and overwrites them.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.logo, option);
        boolean isPortrait = option.outHeight >= option.outWidth;
        BitmapFactory.decodeResource(getResources(), R.drawable.logo_land, option);
        boolean isLand = option.outHeight <= option.outWidth;
        // A 600x900 logo gives isPortrait; a 600x900 logo_land gives isLand false, so portrait is
        // locked. If logo_land were 900x600, both flags would be true and rotation stays free.
        if (isPortrait && !isLand) {
            setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
        } else if (!isPortrait && isLand) {
            setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(SCREEN_ORIENTATION_UNSPECIFIED);
        }
        logoImage.setImageResource(getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT ? R.drawable.logo : R.drawable.logo_land);
        // Shown only after the drawable matching the current orientation is set.
        logoContainer.setVisibility(View.VISIBLE);

        String[] missingPermissions = getMissingPermissions(this);
        if (missingPermissions.length != 0) {
            // Launch waits for onRequestPermissionsResult, which ignores this request code of 0.
            ActivityCompat.requestPermissions(this, missingPermissions, 0);
        } else {
            scheduleLaunch();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the actual grant state again instead of reading grantResults, so a partial grant
        // still counts as missing.
        final String[] missingPermissions = getMissingPermissions(this);
        if (missingPermissions.length != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_permission_denied);
            builder.setMessage(R.string.dialog_msg_permission_denied);
            // Not cancelable, so the user must retry, which runs this callback again, or exit; the
            // launch never proceeds with a permission missing.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(LaunchActivity.this, missingPermissions, 0);
                }
            });
            builder.setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ends here without starting MainActivity.
                    finish();
                }
            });
            builder.show();
        } else {
            scheduleLaunch();
        }
    }
}
