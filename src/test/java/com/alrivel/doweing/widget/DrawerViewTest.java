/*
 * Draws on a 200 × 200 px DrawerView by sending it synthetic touch strokes, then checks the result
 * through toBitmap, the undo and redo history, the listener callbacks and saveToFile. newSurface
 * measures and lays out each view before use, and stroke turns two end points into a down, ten
 * moves and an up. The tests then read single pixels on and off each stroke's path. The export
 * test also reads back the corner file written next to the PNG.
 */
package com.alrivel.doweing.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.zenlavik.fnmapkit.model.GeoPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A finger stroke on the drawing surface becomes a line in the pen colour in the exported image. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The view is measured and laid out at 200 × 200 before any touch, so strokes land inside it
     * and toBitmap has that size to draw into.
     */
    private DrawerView newSurface() {
        DrawerView view = new DrawerView(context);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        return view;
    }

    /**
     * All events share one down time; the moves come 10 ms apart and the up comes 120 ms after the
     * down.
     */
    private static void stroke(View view, float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Each step covers a tenth of the way: from x 20 to 180 that is 16 px a step, so the
            // tenth move ends exactly on the end point.
            float x = fromX + (toX - fromX) * i / 10f;
            float y = fromY + (toY - fromY) * i / 10f;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void aStrokeIsDrawnInThePenColourAndCanBeUndoneAndRedone() {
        DrawerView view = newSurface();
        final List<String> events = new ArrayList<>();
        view.setOnDrawingListener(new DrawerView.DrawerListener() {
            @Override
            public void onDrawStart(DrawerView v) {
                events.add("start");
            }

            @Override
            public void onDraw(DrawerView v) {
                events.add("drawn");
            }

            // the order of one screen's variant: redo first
            @Override
            public void onHistoryChanged(boolean redoEnabled, boolean undoEnabled) {
                events.add("redo=" + redoEnabled + ",undo=" + undoEnabled);
            }
        });
        // Colour and mode are set before the stroke so it is drawn in red; the second test strokes
        // without setMode and still gets ink.
        view.setPenColor(Color.RED);
        view.setMode(DrawerView.DrawMode.DRAW);

        stroke(view, 20, 100, 180, 100);

        // One stroke gives one start, one drawn and one history change, after which undo is
        // possible and there is nothing to redo.
        assertEquals("[start, drawn, redo=false,undo=true]", events.toString());
        assertTrue(view.canUndo());
        assertFalse(view.canRedo());
        Bitmap drawn = view.toBitmap();
        // (100, 100) lies on the horizontal line at y 100; (100, 20) lies 80 px above it and must
        // stay untouched.
        assertEquals(Color.RED, drawn.getPixel(100, 100));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(100, 20));

        view.undo();
        assertTrue(view.canRedo());
        // Undo takes the only stroke away, and redo puts the same red pixel back.
        assertEquals(Color.TRANSPARENT, view.toBitmap().getPixel(100, 100));
        view.redo();
        assertEquals(Color.RED, view.toBitmap().getPixel(100, 100));
    }

    @Test
    public void theEraserRubsOutAndSurfaceOffIgnoresTouches() {
        DrawerView view = newSurface();
        view.setPenColor(Color.BLUE);
        stroke(view, 20, 100, 180, 100);
        view.setMode(DrawerView.DrawMode.ERASER);
        // The vertical eraser stroke crosses the blue line at (100, 100) and clears that pixel,
        // while (40, 100) lies off the eraser's path and keeps its ink.
        stroke(view, 100, 20, 100, 180);
        Bitmap bitmap = view.toBitmap();
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(100, 100));
        assertEquals(Color.BLUE, bitmap.getPixel(40, 100));

        view.setDrawable(false);
        // With drawing off, the view returns false for a down, so the touch is left to whatever
        // lies beneath it.
        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));

        // clear empties both histories, so neither undo nor redo is left.
        view.clear();
        assertFalse(view.canUndo());
        assertFalse(view.canRedo());
    }

    @Test
    public void theExportIsAPngOfTheStrokesWithTheCornersBesideIt() throws Exception {
        DrawerView view = newSurface();
        view.setPenColor(Color.GREEN);
        stroke(view, 100, 20, 100, 180);
        File dir = folder.newFolder("drawing");

        // The three GeoPoints go along with the image; the test expects them in a file beside the
        // PNG with the same base name and a .corners extension, one per line in the order given.
        File file = view.saveToFile(context, dir.getAbsolutePath(),
                new GeoPoint(25.1, 121.5), new GeoPoint(25.0, 121.5), new GeoPoint(25.1, 121.6));

        assertNotNull(file);
        byte[] bytes = Files.readAllBytes(file.toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(200, png.getWidth());
        assertEquals(Color.GREEN, png.getPixel(100, 100));
        // The export keeps transparency: a point 80 px left of the vertical stroke reads as
        // transparent, not as a filled background.
        assertEquals(Color.TRANSPARENT, png.getPixel(20, 100));
        File corners = new File(dir, file.getName().replace(".png", ".corners"));
        assertEquals(3, Files.readAllLines(corners.toPath()).size());
        // The first line holds the first point as latitude and longitude joined by a comma.
        assertEquals("25.1,121.5", Files.readAllLines(corners.toPath()).get(0));
    }
}
