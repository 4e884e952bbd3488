/*
 * Exercises the gallery picker under Robolectric. Each test registers a fake media-store provider
 * under the "media" authority, builds MainActivity, shows a minimal BaseFragment (Asker) as the
 * requester, and launches GalleryFragment from it. The first test gives each image id its own byte
 * stream. It taps two rows against a limit of one, confirms, and waits until Asker's onPageResult
 * stores the returned Intent. It then checks the copied file's path and bytes, and that the
 * navigator is back on Asker. The second test swaps in a provider whose newest row has a null name
 * and checks that the grid drops that row.
 */
package com.alrivel.doweing.gallery;

import static apphost.AppHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;

/**
 * Picking media: the gallery lists the device's photos, lets the user pick up to the limit, copies
 * the picks into the app's files and hands their paths to the screen that asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GalleryFragmentTest {

    /** The device's media store: two photos, newest first. */
    public static class DevicePhotos extends ContentProvider {
        /**
         * Returning true reports the provider as ready; there is nothing to set up because query
         * builds its rows fresh on every call.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor.addRow needs exactly as many values as projection columns, so the
            // caller must ask for three columns. The values fill them by position, and selection,
            // args and order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Id 2 comes before id 1, so the rows arrive newest first, and after the camera tile
            // the grid lists summit, then trail.
            cursor.addRow(new Object[]{2, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "summit.jpg"});
            cursor.addRow(new Object[]{1, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "trail.jpg"});
            return cursor;
        }

        /**
         * Every URI reports a JPEG type. The write methods below change nothing and report no rows
         * affected.
         */
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A media store whose newest photo has no name. */
    public static class NamelessPhoto extends DevicePhotos {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the first row's name differs from DevicePhotos; the ids, types and the second
            // row are the same.
            cursor.addRow(new Object[]{2, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, null});
            cursor.addRow(new Object[]{1, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "trail.jpg"});
            return cursor;
        }
    }

    /** The screen that asks for media and keeps what comes back. */
    public static class Asker extends BaseFragment {
        /**
         * Stays null until the gallery delivers, which is the condition the first test polls for.
         */
        Intent result;

        @Override
        public void onPageResult(int requestCode, int resultCode, Intent data) {
            // Only the data Intent is kept; requestCode and resultCode are ignored.
            result = data;
        }
    }

    @Test
    public void picksUpToTheLimitAreCopiedAndHandedBack() throws Exception {
        Robolectric.buildContentProvider(DevicePhotos.class).create("media");
        ShadowContentResolver photos = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Id 1 (trail) opens as three bytes and id 2 (summit) as two, so the copied file's content
        // shows which photo was copied.
        photos.registerInputStreamSupplier(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"),
                () -> new ByteArrayInputStream(new byte[]{1, 2, 3}));
        photos.registerInputStreamSupplier(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"),
                () -> new ByteArrayInputStream(new byte[]{4, 5}));
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Asker asker = new Asker();
        FragmentNavigator.getInstance().show(asker, false);
        pause(300);

        // as the chat asks: photos and the camera tile, one pick at most here
        GalleryFragment.launchWithSelection(asker, 2, 82, GalleryFragment.LayoutMode.GRID, 1);
        pause(500);
        RecyclerView grid = main.findViewById(R.id.rv_gallery);
        // Adapter position 0 is the camera tile, so position 1 is summit and position 2 is trail.
        assertEquals(3, grid.getAdapter().getItemCount()); // camera, summit, trail
        // Trail is tapped first so it is the pick that should be kept; the later tap on summit
        // goes past the one-pick limit.
        click(grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.main_layout));
        pause(100);
        click(grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.main_layout)); // over the limit
        pause(100);
        click(findText(main, main.getString(R.string.confirm_add)));
        // Copying and delivery happen asynchronously; waitFor polls for up to 5000 ms until Asker
        // has a result.
        waitFor(main, () -> asker.result != null, 5000);

        String[] paths = asker.result.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
        // Exactly one path comes back: trail's original name under storageDir/gallery, with no
        // entry for summit.
        assertArrayEquals(new String[]{new File(com.alrivel.doweing.MyApplication.storageDir, "gallery/trail.jpg").getPath()}, paths);
        // Bytes 1, 2, 3 are the ones registered for id 1, so the copy was read from trail's
        // stream.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(paths[0]).toPath()));
        assertTrue(FragmentNavigator.getInstance().getCurrentFragment() == asker);
    }

    @Test
    public void aPhotoWithNoNameLeavesTheOthersListed() throws Exception {
        Robolectric.buildContentProvider(NamelessPhoto.class).create("media");
        // No input streams are registered here because this test picks nothing; it only counts the
        // grid.
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Asker asker = new Asker();
        FragmentNavigator.getInstance().show(asker, false);
        pause(300);

        GalleryFragment.launchWithSelection(asker, 2, 82, GalleryFragment.LayoutMode.GRID, 1);
        pause(500);
        RecyclerView grid = main.findViewById(R.id.rv_gallery);
        assertEquals(2, grid.getAdapter().getItemCount()); // camera, trail
    }
}
