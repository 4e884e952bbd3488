/*
 * Shows PreviewFragment over a MainActivity, using native graphics so that PNG files can really be
 * written and decoded. The photo helper writes a PNG of the given size to a temporary file, and
 * the items point at these files by file URI. One test pages through two items, checking their
 * titles, counts and whether the VR indicator appears for each aspect ratio. The other deletes the
 * file first and checks that the progress dialog of the failed save is hidden again.
 */
package com.alrivel.doweing.action.dialog;

import static apphost.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;
import com.alrivel.doweing.widget.PieProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The full-screen preview: one page per item with its title and count, turned by swiping; a
 * panorama (twice as wide as high) gets the VR button, another photo does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PreviewFragmentTest {

    /** A photo file of that size. */
    static Uri photo(int width, int height) throws Exception {
        File file = Files.createTempFile("photo", ".png").toFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for PNG, which is lossless.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void pagesShowTheirItemAndOnlyAPanoramaOffersVr() throws Exception {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 400 by 200 photo is twice as wide as it is high, so it counts as a panorama; the 300
        // by 300 one does not.
        PreviewFragment.show(0, null, false,
                new PreviewItem(PreviewItem.MediaType.IMAGE, 0, "Lookout", "(1/2)", null, null, photo(400, 200), false),
                new PreviewItem(PreviewItem.MediaType.IMAGE, 1, "Trail head", "(2/2)", null, null, photo(300, 300), false));
        pause(300);
        ViewPager pager = main.findViewById(R.id.vp_preview);
        View first = pager.getChildAt(0);
        // The image loads asynchronously, so the test waits for up to 5 seconds for the VR
        // indicator to appear.
        waitFor(main, () -> first.findViewById(R.id.img_vr_indicator).getVisibility() == View.VISIBLE, 5000);
        assertNotNull(findText(main, "Lookout"));
        assertNotNull(findText(main, "(1/2)"));

        pager.setCurrentItem(1);
        pause(300);
        assertNotNull(findText(main, "Trail head"));
        View second = pager.getChildAt(1);
        waitFor(main, () -> second.findViewById(R.id.img_thumbnail).getVisibility() == View.GONE, 5000); // loaded
        assertEquals(View.GONE, second.findViewById(R.id.img_vr_indicator).getVisibility());
    }

    @Test
    public void aFailedSaveTakesTheProgressAway() throws Exception {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The file is created and then deleted, so the URI names a file that no longer exists.
        File gone = new File(photo(400, 200).getPath());
        assertTrue(gone.delete());
        PreviewFragment.show(0, null, false,
                new PreviewItem(PreviewItem.MediaType.IMAGE, 0, "Lookout", "(1/1)", null, null, Uri.fromFile(gone), false));
        pause(300);
        ViewPager pager = main.findViewById(R.id.vp_preview);
        // The test uses this control to start saving the current item.
        click(pager.getChildAt(0).findViewById(R.id.img_ctrl_end));
        pause(1000);
        boolean saving = false;
        // Every PieProgressDialog shown must be closed by now, and saving records that at least
        // one was shown.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof PieProgressDialog) {
                saving = true;
                assertFalse(shown.isShowing());
            }
        }
        assertTrue(saving);
    }
}
