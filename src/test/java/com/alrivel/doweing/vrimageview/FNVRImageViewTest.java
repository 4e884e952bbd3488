/*
 * Writes a 400x200 PNG and opens it in the preview pager, then taps its VR indicator and follows
 * it into the viewer fragment. The steps use AppHost's click, waitFor, pause and top helpers. The
 * test then checks the mode stored under "vr_display_mode" before and after choosing Normal in the
 * viewer's settings. It also checks that the panorama view is present at first and gone
 * afterwards. child is the lookup that finds the viewer and the panorama view in the view tree.
 */
package com.alrivel.doweing.vrimageview;

import static apphost.AppHost.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.alrivel.doweing.AppPreferences;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.ui.VrViewerLauncher;
import com.zenlavik.vr.player.view.FNVRPanoramaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The 360° viewer opened from a panorama's VR button: it shows the picture as a panorama in the
 * mode its shape calls for, and the user's choice in its settings is kept and applied.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FNVRImageViewTest {

    /**
     * Returns the first view from views(root) that is an instance of type, or null when none is.
     */
    private static View child(View root, Class<?> type) {
        for (View v : views(root)) if (type.isInstance(v)) return v;
        return null;
    }

    @Test
    public void aPanoramaOpensInTheViewerWhoseNormalModeShowsItFlat() throws Exception {
        File file = Files.createTempFile("panorama", ".png").toFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // This makes a 2:1 picture, and the test expects this shape to leave MODE_HALF_DEWARP
            // stored.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreviewFragment.show(0, null, false,
                new PreviewItem(PreviewItem.MediaType.IMAGE, 0, "Lookout", null, null, null, Uri.fromFile(file), false));
        pause(300);
        // Page 0 holds the picture, as it is the only item passed to show.
        View page = ((ViewPager) main.findViewById(R.id.vp_preview)).getChildAt(0);
        View vr = page.findViewById(R.id.img_vr_indicator);
        waitFor(main, () -> vr.getVisibility() == View.VISIBLE, 5000);
        click(vr);
        waitFor(main, () -> top(main) instanceof VrViewerLauncher, 5000);

        FNVRImageView viewer = (FNVRImageView) child(top(main).getView(), FNVRImageView.class);
        // The panorama view can be added after the viewer exists, hence this second wait.
        waitFor(main, () -> child(viewer, FNVRPanoramaView.class) != null, 5000);
        // Modes are stored as enum ordinals, so reordering VRDisplayMode would change what these
        // stored values mean.
        assertEquals(AppPreferences.VRDisplayMode.MODE_HALF_DEWARP.ordinal(), AppPreferences.getInt("vr_display_mode", -1));

        click(viewer.findViewById(R.id.img_settings));
        click(findText(main, "Normal"));
        assertEquals(AppPreferences.VRDisplayMode.MODE_NORMAL.ordinal(), AppPreferences.getInt("vr_display_mode", -1));
        // Switching to Normal must remove the panorama view from the viewer.
        assertEquals(null, child(viewer, FNVRPanoramaView.class));
    }
}
