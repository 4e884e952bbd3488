package com.alrivel.doweing;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alrivel.doweing.util.ImageLoaderManager;

import java.io.File;

import app.social.SocialKit;
import io.realm.Realm;

/**
 * The manifest's Application. Holds the application context, the main-thread handler and the
 * storage paths, and initialises the stores and singletons that must exist before any screen or
 * service reaches them.
 */
public class MyApplication extends Application {

    private static Context context;
    private static Handler mainHandler;

    /**
     * Root of the app's files. storagePath is the same folder as a path ending in "/", so callers
     * can append sub folders such as "voice/". dataPath is the same value.
     */
    public static File storageDir;
    public static String storagePath;
    public static String dataPath;
    /**
     * Folder for voice recordings, ending in "/".
     */
    public static String audioDirectory;
    /**
     * The file the audio guide is played from.
     */
    public static String PLAY_FILE;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());

        File root = getExternalFilesDir(null);
        if (root == null) {
            root = getFilesDir();
        }
        storageDir = root;
        storagePath = root.getAbsolutePath() + "/";
        dataPath = storagePath;
        audioDirectory = storagePath + "audio/";
        PLAY_FILE = audioDirectory + "play.mp3";
        new File(audioDirectory).mkdirs();

        Realm.init(this);
        ImageLoaderManager.init(this);
        SocialKit.initSocialKit(this);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Runs at once when called on the main thread, otherwise posts to it.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * Always queues, so runnables posted one after another run in that order.
     */
    public static void post(Runnable runnable) {
        handler().post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler().postDelayed(runnable, delayMillis);
    }

    public static void showToast(final int resId, final int duration) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, duration).show();
            }
        });
    }

    private static Handler handler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
