/*
 * Runs a foreground service that records a media-projection virtual display with a MediaRecorder.
 * onStartCommand() posts the foreground notification, and on the first request it reads the size,
 * bitrate, output and capture-result extras. It then prepares the recorder, opens the projection,
 * mirrors the screen onto the recorder's surface and starts recording, reporting success or
 * failure to the caller's ResultReceiver. onDestroy() stops the recorder only if start succeeded,
 * releases every handle and reports completion. The recording flag and the handles are shared
 * between these steps and cleared by release().
 */
package com.alrivel.doweing.fragment.group;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import com.alrivel.doweing.notification.ForegroundNotification;

import java.io.IOException;

/**
 * Records the screen in the foreground, as ScreenRecorder started it: the media projection from
 * the screen-capture result mirrors the screen into a MediaRecorder (H.264 video, AAC microphone
 * audio when asked, MP4) writing to the given file or content URI. Stopping the service (stop(),
 * ScreenRecordStopReceiver, a tap on its notification, or the projection ending) completes the
 * file. ScreenRecorder hears RESULT_STARTED, RESULT_COMPLETE or RESULT_ERROR.
 */
public class ScreenRecordService extends Service {

    /**
     * Result codes sent through the ResultReceiver; RESULT_ERROR carries the two keys below in its
     * Bundle.
     */
    static final int RESULT_STARTED = 1;
    static final int RESULT_COMPLETE = 2;
    static final int RESULT_ERROR = 3;
    static final String KEY_ERROR_CODE = "error_code";
    static final String KEY_ERROR_MESSAGE = "error_message";

    private static final int NOTIFICATION_ID = 9004;

    /**
     * Lets the projection's onStop callback arrive on the main thread, where the service's
     * lifecycle calls also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ResultReceiver receiver;
    private MediaRecorder recorder;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ParcelFileDescriptor output;
    /**
     * True only after startRecording() returned without throwing; onDestroy() calls
     * recorder.stop() and reports RESULT_COMPLETE only then.
     */
    private boolean recording;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // When the system ends the projection the service stops, and onDestroy() then
            // completes the file.
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent stopIntent = new Intent(this, ScreenRecordStopReceiver.class);
        PendingIntent stop = PendingIntent.getBroadcast(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = ForegroundNotification.build(this, null, stop);
        // From API 29 the media-projection foreground type is passed. startForeground runs before
        // any early return, so every start command puts the service in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        if (intent == null || recorder != null) {
            // a restart without a request, or a second request while recording
            return START_NOT_STICKY;
        }
        // Taken before startRecording() so that a failure inside it can still be reported.
        receiver = intent.getParcelableExtra(ScreenRecorder.EXTRA_RECEIVER);
        try {
            startRecording(intent);
            recording = true;
            send(RESULT_STARTED, null);
        } catch (IOException | RuntimeException e) {
            // Releases whatever was set up before the failure. recording stays false, so
            // onDestroy() neither calls stop() nor sends RESULT_COMPLETE.
            release();
            Bundle error = new Bundle();
            error.putInt(KEY_ERROR_CODE, 0);
            // String.valueOf turns a null exception message into the text "null" rather than a
            // null extra.
            error.putString(KEY_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            send(RESULT_ERROR, error);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        boolean complete = recording;
        recording = false;
        if (recorder != null && complete) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // nothing was recorded
                complete = false;
            }
        }
        release();
        // true also removes the notification.
        stopForeground(true);
        // Sent after release(), so the output descriptor is already closed when the caller hears
        // of completion.
        if (complete) send(RESULT_COMPLETE, null);
        super.onDestroy();
    }

    private void startRecording(Intent intent) throws IOException {
        int width = intent.getIntExtra(ScreenRecorder.EXTRA_WIDTH, 0);
        int height = intent.getIntExtra(ScreenRecorder.EXTRA_HEIGHT, 0);
        boolean audio = intent.getBooleanExtra(ScreenRecorder.EXTRA_AUDIO, false);

        // MediaRecorder needs the sources, then the output format, output file and encoder
        // settings, then prepare(). The audio source must be set before the format, which is why
        // it is added conditionally here.
        recorder = new MediaRecorder();
        if (audio) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        Uri uri = intent.getParcelableExtra(ScreenRecorder.EXTRA_OUTPUT_URI);
        if (uri != null) {
            // A content URI is opened read-write, and its descriptor is kept in output so
            // release() can close it; otherwise the path extra is used.
            output = getContentResolver().openFileDescriptor(uri, "rw");
            recorder.setOutputFile(output.getFileDescriptor());
        } else {
            recorder.setOutputFile(intent.getStringExtra(ScreenRecorder.EXTRA_OUTPUT_PATH));
        }
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoEncodingBitRate(intent.getIntExtra(ScreenRecorder.EXTRA_VIDEO_BITRATE, 0));
        // Missing extras fall back to 30 frames per second and, for audio, 128000 bit/s at 44100
        // Hz. Width, height, video bitrate and density have their own defaults of 0, 0, 0 and 1.
        recorder.setVideoFrameRate(intent.getIntExtra(ScreenRecorder.EXTRA_FRAME_RATE, 30));
        if (audio) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(intent.getIntExtra(ScreenRecorder.EXTRA_AUDIO_BITRATE, 128000));
            recorder.setAudioSamplingRate(intent.getIntExtra(ScreenRecorder.EXTRA_AUDIO_SAMPLING_RATE, 44100));
        }
        // prepare() must come before getSurface() below, because a SURFACE video source only has a
        // surface once the recorder is prepared.
        recorder.prepare();

        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent data = intent.getParcelableExtra(ScreenRecorder.EXTRA_DATA);
        projection = manager.getMediaProjection(intent.getIntExtra(ScreenRecorder.EXTRA_RESULT_CODE, 0), data);
        // Throwing here sends the missing projection down the error path in onStartCommand().
        if (projection == null) throw new IllegalStateException("no media projection");
        // The callback is registered before createVirtualDisplay, as newer platform versions
        // require.
        projection.registerCallback(projectionCallback, handler);
        display = projection.createVirtualDisplay("ScreenRecorder", width, height,
                intent.getIntExtra(ScreenRecorder.EXTRA_DENSITY, 1), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null, null);
        // Recording starts only once the display is mirroring into the recorder's surface.
        recorder.start();
    }

    /**
     * The display goes first because it feeds the recorder's surface, then the projection, the
     * recorder and the descriptor. Each is nulled, so a second call does nothing.
     */
    private void release() {
        if (display != null) {
            display.release();
            display = null;
        }
        if (projection != null) {
            projection.unregisterCallback(projectionCallback);
            projection.stop();
            projection = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                // the recording is already written
            }
            output = null;
        }
    }

    private void send(int result, Bundle data) {
        // Without a receiver extra the results are dropped.
        if (receiver != null) receiver.send(result, data);
    }
}
