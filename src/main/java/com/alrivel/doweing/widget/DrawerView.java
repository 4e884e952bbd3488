package com.alrivel.doweing.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenlavik.fnmapkit.model.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The drawing surface laid over the map: each finger stroke becomes a line in the pen colour, or,
 * in eraser mode, rubs out what is under it. Strokes can be undone and redone; a new stroke drops
 * what could be redone. The surface is transparent where nothing is drawn, and it takes touches
 * only while drawing is enabled (setDrawable).
 */
public class DrawerView extends View {

    public enum DrawMode {
        DRAW,
        ERASER
    }

    /**
     * What a drawing screen hears from the surface. Every method has a default, and the names that
     * mean the same event hand on to each other, so a listener implements the one name it uses:
     * a stroke started (onDrawStart), a stroke finished (onDraw, onDrawerUpdated,
     * onDrawingFinished, onDrawerChanged), the undo/redo availability changed
     * (onUndoRedoChanged, onUndoRedoStateChanged with undo first; onHistoryChanged,
     * onStateChanged with redo first), and the map position of a screen point (toGeoPoint,
     * getLocation, getPoint; null when the screen has no map at hand).
     */
    public interface DrawerListener {
        default void onDrawStart(DrawerView view) {
        }

        default void onDraw(DrawerView view) {
            onDrawerUpdated(view);
        }

        default void onDrawerUpdated(DrawerView view) {
            onDrawingFinished(view);
        }

        default void onDrawingFinished(DrawerView view) {
            onDrawerChanged(view);
        }

        default void onDrawerChanged(DrawerView view) {
        }

        default void onUndoRedoChanged(boolean canUndo, boolean canRedo) {
            onUndoRedoStateChanged(canUndo, canRedo);
        }

        default void onUndoRedoStateChanged(boolean canUndo, boolean canRedo) {
            onHistoryChanged(canRedo, canUndo);
        }

        default void onHistoryChanged(boolean canRedo, boolean canUndo) {
            onStateChanged(canRedo, canUndo);
        }

        default void onStateChanged(boolean canRedo, boolean canUndo) {
        }

        default GeoPoint toGeoPoint(int x, int y) {
            return getLocation(x, y);
        }

        default GeoPoint getLocation(int x, int y) {
            return getPoint(x, y);
        }

        default GeoPoint getPoint(int x, int y) {
            return null;
        }
    }

    /** Pen and eraser widths in 1080-wide design pixels. */
    private static final float PEN_WIDTH = 12f;
    private static final float ERASER_WIDTH = 60f;

    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    private final ArrayList<Stroke> strokes = new ArrayList<>();
    private final ArrayList<Stroke> redoStrokes = new ArrayList<>();
    private Stroke currentStroke;
    private float lastX;
    private float lastY;

    private DrawMode mode = DrawMode.DRAW;
    private int penColor = Color.BLACK;
    private boolean drawable = true;
    private DrawerListener listener;
    private final float penWidth;
    private final float eraserWidth;

    public DrawerView(Context context) {
        this(context, null);
    }

    public DrawerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        AutoScaler scaler = new AutoScaler(context, 1080, 1920, 0);
        penWidth = scaler.scaleDimension(PEN_WIDTH);
        eraserWidth = scaler.scaleDimension(ERASER_WIDTH);
        // eraser strokes clear pixels of an offscreen layer
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMode(DrawMode mode) {
        this.mode = mode;
    }

    public void setPenColor(int color) {
        this.penColor = color;
    }

    /**
     * While false the surface ignores touches, which then reach the views below it.
     */
    public void setDrawable(boolean drawable) {
        this.drawable = drawable;
        if (!drawable) {
            currentStroke = null;
        }
    }

    public void setOnDrawingListener(DrawerListener listener) {
        this.listener = listener;
    }

    public boolean canUndo() {
        return !strokes.isEmpty();
    }

    public boolean canRedo() {
        return !redoStrokes.isEmpty();
    }

    public void undo() {
        if (strokes.isEmpty()) {
            return;
        }
        redoStrokes.add(strokes.remove(strokes.size() - 1));
        invalidate();
        notifyHistory();
    }

    public void redo() {
        if (redoStrokes.isEmpty()) {
            return;
        }
        strokes.add(redoStrokes.remove(redoStrokes.size() - 1));
        invalidate();
        notifyHistory();
    }

    /**
     * Removes every stroke, the redo history included.
     */
    public void clear() {
        strokes.clear();
        redoStrokes.clear();
        currentStroke = null;
        invalidate();
        notifyHistory();
    }

    public void clearDrawing() {
        clear();
    }

    public void reset() {
        clear();
    }

    private void notifyHistory() {
        if (listener != null) {
            listener.onUndoRedoChanged(canUndo(), canRedo());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawable || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new Stroke(newPaint());
                currentStroke.path.moveTo(x, y);
                // a dot for a tap without a move
                currentStroke.path.lineTo(x + 0.1f, y);
                lastX = x;
                lastY = y;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onDrawStart(this);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke == null) {
                    return false;
                }
                for (int i = 0; i < event.getHistorySize(); i++) {
                    lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                lineTo(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (currentStroke == null) {
                    return false;
                }
                lineTo(x, y);
                strokes.add(currentStroke);
                redoStrokes.clear();
                currentStroke = null;
                invalidate();
                if (listener != null) {
                    listener.onDraw(this);
                }
                notifyHistory();
                return true;
            case MotionEvent.ACTION_CANCEL:
                currentStroke = null;
                invalidate();
                return true;
            default:
                return currentStroke != null;
        }
    }

    private void lineTo(float x, float y) {
        currentStroke.path.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
        lastX = x;
        lastY = y;
    }

    private Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (mode == DrawMode.ERASER) {
            paint.setStrokeWidth(eraserWidth);
            paint.setColor(Color.TRANSPARENT);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setStrokeWidth(penWidth);
            paint.setColor(penColor);
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        drawStrokes(canvas);
        canvas.restoreToCount(layer);
    }

    private void drawStrokes(Canvas canvas) {
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
        if (currentStroke != null) {
            canvas.drawPath(currentStroke.path, currentStroke.paint);
        }
    }

    /**
     * The finished strokes at the surface's size, transparent where nothing is drawn.
     */
    Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
        return bitmap;
    }

    /**
     * Writes the drawing as a PNG named by the current time into the directory, with its corner
     * coordinates (top left, bottom left, top right; "latitude,longitude" a line) in a text file
     * of the same name ending in ".corners". Safe to call off the main thread while nobody draws.
     *
     * @return the PNG, or null when it could not be written
     */
    public File saveToFile(Context context, String directory, GeoPoint topLeft, GeoPoint bottomLeft,
                           GeoPoint topRight) {
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        String name = "drawing_" + System.currentTimeMillis();
        File file = new File(dir, name + ".png");
        Bitmap bitmap = toBitmap();
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        } finally {
            bitmap.recycle();
        }
        try (PrintWriter writer = new PrintWriter(new File(dir, name + ".corners"), "UTF-8")) {
            for (GeoPoint corner : new GeoPoint[]{topLeft, bottomLeft, topRight}) {
                if (corner != null) {
                    writer.println(corner.latitude + "," + corner.longitude);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    public File exportDrawing(Context context, String directory, GeoPoint topLeft, GeoPoint bottomLeft,
                              GeoPoint topRight) {
        return saveToFile(context, directory, topLeft, bottomLeft, topRight);
    }

    public File renderToFile(Context context, String directory, GeoPoint topLeft, GeoPoint bottomLeft,
                             GeoPoint topRight) {
        return saveToFile(context, directory, topLeft, bottomLeft, topRight);
    }

    public File export(Context context, String directory, GeoPoint topLeft, GeoPoint bottomLeft,
                       GeoPoint topRight) {
        return saveToFile(context, directory, topLeft, bottomLeft, topRight);
    }

    public File render(Context context, String directory, GeoPoint topLeft, GeoPoint bottomLeft,
                       GeoPoint topRight) {
        return saveToFile(context, directory, topLeft, bottomLeft, topRight);
    }

    public File exportFile(Context context, String directory, GeoPoint topLeft, GeoPoint bottomLeft,
                           GeoPoint topRight) {
        return saveToFile(context, directory, topLeft, bottomLeft, topRight);
    }
}
