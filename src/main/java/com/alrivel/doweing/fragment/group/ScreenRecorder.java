package com.alrivel.doweing.fragment.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the screen to an MP4 through ScreenRecordService (MediaProjection and MediaRecorder).
 * MainActivity sets it up once (audio bitrate and sampling rate, HD, audio on), gives each
 * recording its output (a MediaStore URI, or a folder where the file is named after its start
 * time unless setFileName named it) and starts it with the screen-capture permission result;
 * stop() ends it. The listener hears onDismiss when recording has started, onCancel when the file
 * is complete and onShareError(code, message) when recording failed, on the main thread. Without
 * HD the video is half the screen's size.
 */
public class ScreenRecorder {

    static final String EXTRA_RESULT_CODE = "result_code";
    static final String EXTRA_DATA = "data";
    static final String EXTRA_WIDTH = "width";
    static final String EXTRA_HEIGHT = "height";
    static final String EXTRA_DENSITY = "density";
    static final String EXTRA_VIDEO_BITRATE = "video_bitrate";
    static final String EXTRA_FRAME_RATE = "frame_rate";
    static final String EXTRA_AUDIO = "audio";
    static final String EXTRA_AUDIO_BITRATE = "audio_bitrate";
    static final String EXTRA_AUDIO_SAMPLING_RATE = "audio_sampling_rate";
    static final String EXTRA_OUTPUT_URI = "output_uri";
    static final String EXTRA_OUTPUT_PATH = "output_path";
    static final String EXTRA_RECEIVER = "receiver";

    private static final int FRAME_RATE = 30;

    private final Context context;
    private final GroupSharingCallback listener;
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;

    private int audioBitrate = 128000;
    private int audioSamplingRate = 44100;
    private boolean hdVideo = true;
    private boolean audioEnabled = true;
    private String outputPath;
    private String fileName;
    private Uri outputUri;
    private String filePath;

    private final ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (listener == null) return;
            switch (resultCode) {
                case ScreenRecordService.RESULT_STARTED:
                    listener.onDismiss();
                    break;
                case ScreenRecordService.RESULT_COMPLETE:
                    listener.onCancel();
                    break;
                case ScreenRecordService.RESULT_ERROR:
                    listener.onShareError(resultData.getInt(ScreenRecordService.KEY_ERROR_CODE),
                            resultData.getString(ScreenRecordService.KEY_ERROR_MESSAGE));
                    break;
            }
        }
    };

    public ScreenRecorder(Context context, GroupSharingCallback listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        readScreen(context);
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public void setAudioSamplingRate(int audioSamplingRate) {
        this.audioSamplingRate = audioSamplingRate;
    }

    public void setHdVideo(boolean hdVideo) {
        this.hdVideo = hdVideo;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    /**
     * The name of the next file, without ".mp4".
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Records into this content URI (a MediaStore entry) instead of a folder.
     */
    public void setOutputUri(Uri outputUri) {
        this.outputUri = outputUri;
    }

    /**
     * Records into a file in this folder, which is made when missing.
     */
    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        this.outputUri = null;
    }

    public boolean isUriOutput() {
        return outputUri != null;
    }

    /**
     * The file of the recording last started in a folder; null before one, or when recording into
     * a URI.
     */
    public String getFilePath() {
        return filePath;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Starts recording with the result of the screen-capture request, at the activity's current
     * screen size.
     */
    public void startScreenRecording(Intent data, int resultCode, Activity activity) {
        readScreen(activity);
        int width = hdVideo ? screenWidth : screenWidth / 2;
        int height = hdVideo ? screenHeight : screenHeight / 2;
        // encoders take even sizes
        width -= width % 2;
        height -= height % 2;

        Intent service = new Intent(context, ScreenRecordService.class);
        service.putExtra(EXTRA_RESULT_CODE, resultCode);
        service.putExtra(EXTRA_DATA, data);
        service.putExtra(EXTRA_WIDTH, width);
        service.putExtra(EXTRA_HEIGHT, height);
        service.putExtra(EXTRA_DENSITY, screenDensity);
        service.putExtra(EXTRA_VIDEO_BITRATE, (hdVideo ? 6 : 3) * width * height);
        service.putExtra(EXTRA_FRAME_RATE, FRAME_RATE);
        service.putExtra(EXTRA_AUDIO, audioEnabled);
        service.putExtra(EXTRA_AUDIO_BITRATE, audioBitrate);
        service.putExtra(EXTRA_AUDIO_SAMPLING_RATE, audioSamplingRate);
        if (outputUri != null) {
            filePath = null;
            service.putExtra(EXTRA_OUTPUT_URI, outputUri);
        } else {
            String folder = outputPath != null ? outputPath
                    : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
            new File(folder).mkdirs();
            String name = fileName != null ? fileName
                    : new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date());
            filePath = new File(folder, name + ".mp4").getPath();
            fileName = null;
            service.putExtra(EXTRA_OUTPUT_PATH, filePath);
        }
        service.putExtra(EXTRA_RECEIVER, receiver);
        ContextCompat.startForegroundService(context, service);
    }

    /**
     * Ends the recording; the listener hears onCancel when the file is complete.
     */
    public void stop() {
        context.stopService(new Intent(context, ScreenRecordService.class));
    }

    private void readScreen(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;
    }
}
