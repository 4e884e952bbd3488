/*
 * Robolectric tests of how ScreenRecorder starts ScreenRecordService, run under the app's own
 * Application class. One test feeds MainActivity a granted capture result and checks for output
 * into a MediaStore video entry with audio at 44100 Hz. Another gives a plain activity a folder
 * path and checks for an mp4 file with a date-and-time pattern name inside it. The third starts
 * the service with an empty capture intent and checks that the callback hears only an error. The
 * first two read the service intent Robolectric recorded, while the third builds the service from
 * it and runs its lifecycle.
 */
package com.alrivel.doweing.fragment.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ScreenRecorderTest {

    @Test
    public void mainActivitysGrantedCaptureRecordsIntoItsMediaStoreEntry() {
        // setup() takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Replays the capture prompt's result as accepted under request code 777, the code
        // TrackingMapPlayerTest sees MainActivity request; the intent holds no extras.
        shadowOf(activity).callOnActivityResult(777, Activity.RESULT_OK, new Intent());

        // MainActivity's static recorder switches to Uri output, so it has no file path.
        assertTrue(MainActivity.recorder.isUriOutput());
        assertNull(MainActivity.recorder.getFilePath());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenRecordService.class.getName(), started.getComponent().getClassName());
        Uri uri = started.getParcelableExtra(ScreenRecorder.EXTRA_OUTPUT_URI);
        // With the id removed, the Uri is the external video collection, so the entry was inserted
        // there.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
        assertEquals(Activity.RESULT_OK, started.getIntExtra(ScreenRecorder.EXTRA_RESULT_CODE, 0));
        assertTrue(started.getBooleanExtra(ScreenRecorder.EXTRA_AUDIO, false));
        // Audio is on, at a sampling rate of 44100.
        assertEquals(44100, started.getIntExtra(ScreenRecorder.EXTRA_AUDIO_SAMPLING_RATE, 0));
    }

    @Test
    public void aFolderOutputRecordsIntoADatedFileInIt() {
        // MainActivity's output before Android Q
        Application app = RuntimeEnvironment.getApplication();
        // A plain Activity, so none of MainActivity's own setup is involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenRecorder recorder = new ScreenRecorder(activity, null);
        File folder = new File(app.getCacheDir(), "FNRecorder");
        recorder.setOutputPath(folder.getPath());
        // Starting creates the folder if missing, names the file and starts the service with its
        // path.
        recorder.startScreenRecording(new Intent(), Activity.RESULT_OK, activity);

        assertTrue(folder.isDirectory());
        File file = new File(recorder.getFilePath());
        assertEquals(folder, file.getParentFile());
        // Four digits, then five dash-separated pairs of digits, then .mp4.
        assertTrue(file.getName().matches("\\d{4}(-\\d\\d){5}\\.mp4"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(file.getPath(), started.getStringExtra(ScreenRecorder.EXTRA_OUTPUT_PATH));
    }

    @Test
    public void aCaptureWithoutProjectionReportsAnError() {
        // Records callback names in the order they arrive.
        final ArrayList<String> heard = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenRecorder recorder = new ScreenRecorder(activity, new GroupSharingCallback() {
            @Override
            public void onCancel() {
                heard.add("cancel");
            }

            @Override
            public void onDismiss() {
                heard.add("dismiss");
            }

            @Override
            public void onShareError(int errorCode, String errorLabel) {
                heard.add("error");
            }
        });
        recorder.setOutputPath(activity.getCacheDir().getPath());
        recorder.startScreenRecording(new Intent(), Activity.RESULT_OK, activity);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service runs from the recorded intent through create, one start command and destroy;
        // the empty capture intent gives it nothing to record.
        Robolectric.buildService(ScreenRecordService.class, started).create().startCommand(0, 1).destroy();
        // Idling the main looper runs callbacks posted there before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the error callback fires, with no cancel or dismiss.
        assertEquals(Arrays.asList("error"), heard);
    }
}
