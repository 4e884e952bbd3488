/*
 * Hosts the app's fragments and screen recording. onCreate publishes the activity in a static
 * field, fixes fullscreen portrait, initialises FragmentNavigator and the data and notification
 * singletons, then opens the teach page, the current group's home or a notice dialog; onNewIntent
 * repeats that choice. A broadcast receiver drives the action bar's offline indicator. On API 21
 * and later it creates and configures a ScreenRecorder, logs codec capabilities and keeps a
 * screen-capture intent in a static field. A RESULT_OK result for request code 777 prepares an
 * output and starts recording, and the recorder's onCancel callback makes the finished file
 * visible. onDestroy releases the singletons and stops both notification services.
 */
package com.alrivel.doweing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.AppCleaner;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.SettingsHelper;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.fragment.group.GroupSharingCallback;
import com.alrivel.doweing.fragment.group.ScreenRecorder;
import com.alrivel.doweing.fragment.group.ScreenRecorderCodecInfo;
import com.alrivel.doweing.fragment.group.TrackingMapPlayer;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.navigation.NoticeDialogs;
import com.alrivel.doweing.home.HomeFragment;
import com.alrivel.doweing.navigation.teach.TeachPageLauncher;
import com.alrivel.doweing.notification.AudioGuideNotificationService;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.notification.SpeedCamNotificationService;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNActionBar;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

public class MainActivity extends FragmentActivity implements GroupSharingCallback {
    /**
     * Assigned in onCreate, before any other setup.
     */
    public static MainActivity instance;
    public static TrackingMapPlayer fragmentHost;
    /**
     * Starts true and is set true again on every activity result.
     */
    public static boolean resumed = true;
    /**
     * True between onResume and onPause; read through isForeground.
     */
    private static boolean foreground;

    /**
     * Created in onCreate only on Lollipop and later; the shown code that uses it checks the same
     * version.
     */
    public static ScreenRecorder recorder;
    /**
     * Stays null when the media projection service is unavailable.
     */
    public static Intent screenCaptureIntent;
    /**
     * Set once a capture permission result has started recording.
     */
    public static boolean projectionGranted;
    private ConnectionReceiver connectionReceiver;
    /**
     * Guards the unregister in onDestroy, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean receiverRegistered = false;


    private AppDataStore dataManager = AppDataStore.getInstance();
    private CacheManager cacheManager = CacheManager.getInstance();
    private GroupViewManager groupManager = GroupViewManager.getInstance();
    private NotificationManager notificationManager = NotificationManager.getInstance();
    private SettingsHelper settingsHelper = SettingsHelper.getInstance();

    /**
     * Compares raw screen coordinates with the view's on-screen rectangle. For an EditText at
     * (100, 400) sized 300x80, a touch at rawX 50 is outside and one at (250, 450) is inside;
     * points on the edges count as inside. A null or non-EditText view gives false.
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if (v instanceof EditText) {
            int[] l = {0, 0};
            v.getLocationOnScreen(l);
            int left = l[0];
            int top = l[1];
            return event.getRawX() < left || event.getRawX() > left + v.getWidth()
                    || event.getRawY() < top || event.getRawY() > top + v.getHeight();
        }
        return false;
    }

    private void checkConcealCheckIn() {
        // 0 means no date has been stored, which always triggers a clear.
        long last = AppPreferences.getLong("conceal_check_in_date", 0L);
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        // Compares calendar days as yyyyMMdd strings in the default time zone, so two times an
        // hour apart that straddle midnight differ and trigger a clear.
        if (last == 0 || !format.format(last).equals(format.format(now))) {
            groupManager.clearConcealCheckIn();
        }
    }

    public static boolean isForeground() {
        return foreground;
    }

    public static boolean isInForeground() {
        return isForeground();
    }

    @Override
    public void onShareError(int lastErrorCode, String lastErrorMessage) {

    }

    /**
     * contentValues and videoUri are filled by prepareOutput on Android Q and later, and reused by
     * markFileReady.
     */
    ContentResolver contentResolver;
    ContentValues contentValues;
    Uri videoUri;
    private MediaProjectionManager projectionManager;


    /**
     * Applied once in onCreate: 128000 bps audio at 44100 Hz, HD video, audio enabled.
     */
    private void configureRecorder() {
        recorder.setAudioBitrate(128000);
        recorder.setAudioSamplingRate(44100);
        recorder.setHdVideo(true);
        recorder.setAudioEnabled(true);
    }

    /**
     * Asks the media scanner to index the recorded file so other apps can find it; the listener
     * only logs the resulting path and URI.
     */
    private void scanRecordedFile() {
        MediaScannerConnection.scanFile(this,
                new String[]{recorder.getFilePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    private String createFileName() {
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        // java.sql.Date is a java.util.Date subclass holding the given milliseconds, so the hour,
        // minute and second fields are formatted too.
        Date mDate = new Date(System.currentTimeMillis());
        String formattedDate = mSimpleDateFormat.format(mDate).replace(" ", "");
        return formattedDate;
    }

    /**
     * mkdirs also creates any missing parent folders; a failure is not reported.
     */
    private void createRecorderFolder() {
        File newFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "FNRecorder");
        if (!newFolder.exists()) {
            if (newFolder.mkdirs()) {
                Log.i("Folder ", "created");
            }
        }
    }

    /**
     * Runs before startScreenRecording, which writes to whatever this sets. On Q and later it
     * inserts a MediaStore video row with a relative path and MIME type and hands its URI to the
     * recorder; earlier versions get a plain file path under the public Movies folder.
     */
    private void prepareOutput() {
        String fileName = createFileName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The video is stored under Movies/FNRecorder
            contentResolver = getContentResolver();
            contentValues = new ContentValues();
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/FNRecorder");
            contentValues.put(MediaStore.Video.Media.TITLE, fileName);
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            videoUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            recorder.setFileName(fileName);
            recorder.setOutputUri(videoUri);
        } else {
            createRecorderFolder();
            recorder.setOutputPath(Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_MOVIES) + "/FNRecorder");
        }
    }

    /**
     * Called back by the recorder, which receives this activity as its callback. A URI output on Q
     * and later is finished by clearing its pending flag; file-path output is finished by a media
     * scan.
     */
    @Override
    public void onCancel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (recorder.isUriOutput() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                markFileReady();
            } else {
                scanRecordedFile();
            }
        }
    }

    private void markFileReady() {
        // Clearing first drops the insert fields, so the update changes only IS_PENDING. Setting
        // it to 0 lets other apps see the item.
        contentValues.clear();
        contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
        ContentResolver mContentUpdateResolver = getContentResolver();
        mContentUpdateResolver.update(videoUri, contentValues, null, null);
    }


    @Override
    public void onDismiss() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a new touch (ACTION_DOWN) outside the focused EditText hides the keyboard and drops
        // focus.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View current = getCurrentFocus();
            if (isTouchOutsideEditText(current, event)) {
                FragmentNavigator.getInstance().hideKeyboard();
                // Turning off focus in touch mode during clearFocus stops focus from landing
                // straight back on this EditText; restoring it lets a later tap focus it again.
                current.setFocusableInTouchMode(false);
                current.clearFocus();
                current.setFocusableInTouchMode(true);
            }
        }
        // The event is still dispatched normally, so the tap also reaches its target.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data carries the user's capture consent and is passed to the recorder together with
        // resultCode.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && requestCode == 777 && resultCode == Activity.RESULT_OK) {
            prepareOutput();
            recorder.startScreenRecording(data, resultCode, this);
            projectionGranted = true;
        }
        resumed = true;
    }

    /**
     * Skipping super means no view or fragment state is saved, so a recreated activity relies on
     * onCreate's own start-screen choice.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is not saved
    }

    @Override
    public void onBackPressed() {
        // The navigator may consume back first, for example to close its own UI.
        if (FragmentNavigator.getInstance().handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent);
        // Defaults to true, so the teach page is shown until the preference is set to false.
        if (AppPreferences.getBoolean("teach_page", true)) {
            TeachPageLauncher.launch(true);
        } else {
            GroupInfo group = settingsHelper.getCurrentGroup();
            if (group != null) {
                HomeFragment.newInstance(true, group, true);
            } else {
                NoticeDialogs.show(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here and set again in onResume.
        foreground = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FragmentNavigator.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppCleaner.cleanUp();
        // Only unregisters when onCreate actually registered the receiver.
        if (receiverRegistered) {
            unregisterReceiver(connectionReceiver);
        }
        // autoPause pauses every active stream of the shared SoundPool.
        groupManager.getSoundPool().autoPause();
        dataManager.release();
        cacheManager.clear();
        SpeedCamNotificationService.stop(this);
        stopService(new Intent(this, AudioGuideNotificationService.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before the layout and singletons are set up.
        instance = this;

        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);

        final AutoScaler screenScaler = new AutoScaler(this, 1080, 1920, 0);
        screenScaler.scaleView(findViewById(R.id.drawerLayout));

        final FNActionBar actionBar = findViewById(R.id.actionbar);
        actionBar.setMainLayout(findViewById(R.id.fl_main));

        final DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
        final View navView = findViewById(R.id.nav_view);
        // Runs before FragmentNavigator is initialised, so any conceal check-in from an earlier
        // day is already cleared.
        checkConcealCheckIn();
        FragmentNavigator.getInstance().init(this, actionBar, drawerLayout, navView);

        // Both singletons are initialised before the first screen is chosen below.
        dataManager.init(this);
        notificationManager.init(this);

        if (AppPreferences.getBoolean("teach_page", true)) {
            TeachPageLauncher.launch(true);
        } else {
            GroupInfo group = settingsHelper.getCurrentGroup();
            if (group != null) {
                HomeFragment.newInstance(true, group, true);
            } else {
                NoticeDialogs.show(true);
            }
        }

        connectionReceiver = new ConnectionReceiver();
        connectionReceiver.setListener(new ConnectionReceiver.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                // Passes the inverse of the connection state: connected=false shows the offline
                // indicator.
                actionBar.showOffline(connected ? false : true);
            }
        });
        IntentFilter connFilter = new IntentFilter();
        // Wi-Fi state, network state and connectivity broadcasts all go to the same listener.
        connFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        connFilter.addAction("android.net.wifi.STATE_CHANGE");
        connFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectionReceiver, connFilter);
        receiverRegistered = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            //Init FNRecorder
            recorder = new ScreenRecorder(this, this);
        }
        //Init FNRecorder CodecInfo

        ScreenRecorderCodecInfo codecInfo = new ScreenRecorderCodecInfo();

        // The codec queries only write their results to the log; nothing below uses them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int w = recorder.getScreenWidth();
            int h = recorder.getScreenHeight();
            String videoMimeType = "video/avc";
            // The remaining queries run only when an encoder for "video/avc" exists.
            if (codecInfo.isMimeTypeSupported(videoMimeType)) {
                String defaultVideoEncoder = codecInfo.getDefaultVideoEncoderName(videoMimeType);
                boolean isSizeAndFramerateSupported = codecInfo.isSizeAndFramerateSupported(w, h, 30, videoMimeType, 1);
                Log.e("EXAMPLE", "THIS IS AN EXAMPLE OF HOW TO USE THE (HBRecorderCodecInfo) TO GET CODEC INFO:");
                Log.e("FNRecorderCodecInfo", "defaultVideoEncoder for (" + videoMimeType +") -> " + defaultVideoEncoder);
                Log.e("FNRecorderCodecInfo", "MaxSupportedFrameRate -> " + codecInfo.getMaxSupportedFrameRate(w, h, videoMimeType));
                Log.e("FNRecorderCodecInfo", "MaxSupportedBitrate -> " + codecInfo.getMaxSupportedBitrate(videoMimeType));
                Log.e("FNRecorderCodecInfo", "isSizeAndFramerateSupported @ Width = " + w + " Height = " + h + " FPS = " + 30 + " -> " + isSizeAndFramerateSupported);
                Log.e("FNRecorderCodecInfo", "isSizeSupported @ Width = " + w + " Height = " + h + " -> " + codecInfo.isSizeSupported(w, h, videoMimeType));
                Log.e("FNRecorderCodecInfo", "Default Video Format = " + codecInfo.getDefaultVideoFormat());
                Map<String, String> videoEncoders = codecInfo.getSupportedVideoEncoders();
                for (Map.Entry<String, String> entry : videoEncoders.entrySet()) {
                    Log.e("FNRecorderCodecInfo", "Supported VIDEO encoders and mime types : "
                            + entry.getKey() + " -> " + entry.getValue());
                }
                Map<String, String> audioEncoders = codecInfo.getSupportedAudioEncoders();
                for (Map.Entry<String, String> entry : audioEncoders.entrySet()) {
                    Log.e("FNRecorderCodecInfo", "Supported AUDIO encoders and mime types : "
                            + entry.getKey() + " -> " + entry.getValue());
                }
                ArrayList l = codecInfo.getAvailableVideoFormats();
                for (int i = 0; i < l.size(); i++) {
                    Log.e("FNRecorderCodecInfo", "Available Video Formats : " + l.get(i));
                }
            } else {
                Log.e("FNRecorderCodecInfo", "MimeType not supported");
            }
        }


        // Applied after the codec log, only where the recorder was created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            configureRecorder();
        }

        projectionManager = (MediaProjectionManager) this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        screenCaptureIntent = null;

        if (projectionManager != null) {
            // Stored in a static field for code elsewhere to launch; it is not started here.
            screenCaptureIntent = projectionManager.createScreenCaptureIntent();
        }
    }
}
