package com.alrivel.doweing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A picture on the device reaches an ImageView through the image loader. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aLocalPictureIsShownInTheImageView() throws Exception {
        File file = folder.newFile("picture.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        ImageLoaderManager.init(RuntimeEnvironment.getApplication());
        ImageLoaderManager.getInstance().displayImageUrl("file://" + file.getAbsolutePath(), view);

        // The loader decodes on its own threads and hands the bitmap to the main thread.
        long end = System.currentTimeMillis() + 10000;
        while (!(view.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Smaller than the 200x200 target, so not scaled
        assertEquals(4, shown.getWidth());
        assertEquals(3, shown.getHeight());
    }
}
