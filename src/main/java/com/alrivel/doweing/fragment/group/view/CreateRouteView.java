/*
 * Lays a layer with a bottom tool bar over a map and turns taps on it into route points.
 * onTouchEvent feeds each touch to a GestureDetector and forwards a shifted copy to the map view,
 * so pans and pinches still reach the map. A confirmed single tap goes to addPointAt, which
 * converts it into a map position. Every change to points runs pointsChanged, which updates the
 * undo icon, redraws the start marker and line through redraw, and notifies the listener. attach
 * must be given the map view and its controller before taps can add points or anything is drawn.
 */
package com.alrivel.doweing.fragment.group.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.MarkerOptions;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.R;
import com.alrivel.doweing.widget.AutoScaler;

import java.util.ArrayList;

/**
 * The route editor laid over the map: each tap on the map adds a point to the route, drawn as a
 * line in the chosen colour; dragging and pinching still move the map. Its tools undo the last
 * point, clear the route, pick the colour, show or hide the pins, go to the user's position and
 * open the place search; the screen is told of these through its listener, and of every change
 * of the points (with whether the route has the two points it needs).
 */
public class CreateRouteView extends FrameLayout {

    /**
     * The editor's events under the names the map screens use.
     */
    public interface RouteViewListener {
        /**
         * The defaults form chains: onSearchClick passes to onClose and then to onStart. The other
         * events pass down their own chains in the same way, so implementing the last name of a
         * chain receives the event.
         */
        default void onSearchClick(CreateRouteView view) {
            onClose(view);
        }

        default void onClose(CreateRouteView view) {
            onStart(view);
        }

        default void onStart(CreateRouteView view) {
        }

        default void onPinsVisibilityChanged(CreateRouteView view, boolean visible) {
            onShowPinsChanged(view, visible);
        }

        default void onShowPinsChanged(CreateRouteView view, boolean visible) {
            onFinish(view, visible);
        }

        default void onFinish(CreateRouteView view, boolean visible) {
        }

        /**
         * The position button runs through four links, ending at onRecenter.
         */
        default void onMyPositionClick(CreateRouteView view) {
            onMyLocationClick(view);
        }

        default void onMyLocationClick(CreateRouteView view) {
            onCenter(view);
        }

        default void onCenter(CreateRouteView view) {
            onRecenter(view);
        }

        default void onRecenter(CreateRouteView view) {
        }

        /**
         * The points changed; complete is true when the route has at least two points.
         */
        default void onTouchStateChanged(CreateRouteView view, boolean complete) {
            // Passes on to onPanelChanged, then onStateChanged, and finally onCancel, each with
            // the same complete flag.
            onPanelChanged(view, complete);
        }

        default void onPanelChanged(CreateRouteView view, boolean complete) {
            onStateChanged(view, complete);
        }

        default void onStateChanged(CreateRouteView view, boolean complete) {
            onCancel(view, complete);
        }

        default void onCancel(CreateRouteView view, boolean complete) {
        }
    }

    /**
     * The colours the swatches select, in the same order as SWATCHES. Index 0 is the default for a
     * new or reset route.
     */
    private static final int[] COLORS = {R.color.dw_primary, R.color.dw_secondary, R.color.dw_safe, R.color.dw_danger};
    private static final int[] SWATCHES = {R.drawable.shape_swatch_primary, R.drawable.shape_swatch_secondary,
            R.drawable.shape_swatch_safe, R.drawable.shape_swatch_danger};

    /**
     * The route in the order of taps; the first point carries the start marker.
     */
    private final ArrayList<GeoPoint> points = new ArrayList<>();
    private RouteViewListener listener;
    private FNMapView mapView;
    /**
     * Null until attach is called. While it is null, taps add nothing and redraw draws nothing.
     */
    private MapController map;
    /**
     * line and startMarker are the overlays currently on map; removeDrawing removes them before
     * each redraw.
     */
    private MapPolyline line;
    private MapMarker startMarker;
    private int routeColor;
    private boolean pinsShown = true;
    private GestureDetector tapDetector;
    private ImageView undoButton;
    private TextView pinsButton;
    /**
     * Where the current touch went down, used to decide whether it moved beyond the touch slop.
     */
    private float downX;
    private float downY;
    /**
     * True once the touch moved past the slop or a second finger came down. An up without it
     * counts as a tap.
     */
    private boolean moved;

    public CreateRouteView(Context context) {
        super(context);
        init();
    }

    public CreateRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        routeColor = getResources().getColor(COLORS[0]);
        // onSingleTapConfirmed fires only when no second tap follows, so a double tap adds no
        // point.
        tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                addPointAt((int) e.getX(), (int) e.getY());
                return true;
            }
        });

        LinearLayout tools = new LinearLayout(getContext());
        tools.setOrientation(LinearLayout.HORIZONTAL);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        tools.setBackgroundColor(getResources().getColor(R.color.dw_white));
        tools.setPadding(20, 10, 20, 10);
        // A clickable bar consumes the touches that land on it, so tapping between the tools does
        // not reach onTouchEvent and add a point.
        tools.setClickable(true);

        for (int i = 0; i < COLORS.length; i++) {
            final int colorRes = COLORS[i];
            ImageView swatch = new ImageView(getContext());
            swatch.setImageResource(SWATCHES[i]);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The colour is resolved when the swatch is tapped and applied at once through
                    // setRouteColor, which redraws the line.
                    setRouteColor(getResources().getColor(colorRes));
                }
            });
            tools.addView(swatch, toolParams(72));
        }

        undoButton = new ImageView(getContext());
        undoButton.setImageResource(R.drawable.icon_step_last_disable);
        undoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo and clear do nothing on an empty route, so the listener is not notified
                // when nothing changed.
                if (points.isEmpty()) return;
                points.remove(points.size() - 1);
                pointsChanged();
            }
        });
        tools.addView(undoButton, toolParams(100));

        TextView clearButton = label(R.string.label_clear);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (points.isEmpty()) return;
                points.clear();
                pointsChanged();
            }
        });
        tools.addView(clearButton);

        pinsButton = label(R.string.btn_hide_point);
        pinsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and the button text, then reports the new visibility; the view
                // itself hides no pins.
                setPinsShown(!pinsShown);
                if (listener != null) listener.onPinsVisibilityChanged(CreateRouteView.this, pinsShown);
            }
        });
        tools.addView(pinsButton);

        ImageView positionButton = new ImageView(getContext());
        positionButton.setImageResource(R.drawable.icon_img_my_position);
        positionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onMyPositionClick(CreateRouteView.this);
            }
        });
        tools.addView(positionButton, toolParams(100));

        ImageView searchButton = new ImageView(getContext());
        searchButton.setImageResource(R.drawable.lbl_search);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onSearchClick(CreateRouteView.this);
            }
        });
        tools.addView(searchButton, toolParams(100));

        addView(tools, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        new AutoScaler(getContext(), 1080, 1920, 0).scaleView(this);
    }

    public void setListener(RouteViewListener listener) {
        this.listener = listener;
    }

    /**
     * The map the route is drawn on and whose taps add points.
     */
    public void attach(FNMapView mapView, MapController map) {
        // Overlays are removed while map still points at the old controller, and then everything
        // is drawn again on the new one.
        removeDrawing();
        this.mapView = mapView;
        this.map = map;
        redraw();
    }

    public void attachMap(FNMapView mapView, MapController map) {
        attach(mapView, map);
    }

    public void bind(FNMapView mapView, MapController map) {
        attach(mapView, map);
    }

    /**
     * Empties the route and goes back to the first colour, with the pins shown.
     */
    public void reset() {
        // Unlike the pins button, reset does not report that the pins became visible. It does
        // report the emptied route through pointsChanged.
        points.clear();
        routeColor = getResources().getColor(COLORS[0]);
        setPinsShown(true);
        pointsChanged();
    }

    public void clear() {
        reset();
    }

    public void setRouteColor(int color) {
        routeColor = color;
        // The new colour shows at once only when the route already has a line, which needs two or
        // more points.
        redraw();
    }

    public int getRouteColor() {
        return routeColor;
    }

    /**
     * routePoints must not be null. Null entries are skipped; for example, {A, null, B} leaves two
     * points and reports complete as true.
     */
    public void setRoutePoints(GeoPoint[] routePoints) {
        points.clear();
        for (GeoPoint point : routePoints) {
            if (point != null) points.add(point);
        }
        pointsChanged();
    }

    public GeoPoint[] getRoutePoints() {
        // Returns a new array, so changing it does not alter the route.
        return points.toArray(new GeoPoint[0]);
    }

    /**
     * Taps add points; every touch also goes on to the map so it can still be moved, but a tap ends
     * there as a cancelled touch: it is the route's, not a tap on the map.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first, including the up that lets it recognise a tap.
        tapDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            moved = false;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || Math.hypot(event.getX() - downX, event.getY() - downY)
                > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            moved = true;
        }
        if (mapView != null) {
            // Shifts from this view's coordinates to the map view's by the difference of their
            // window positions. For example, with this view at y 200 and the map at y 0, a touch
            // at y 300 becomes y 500.
            int[] own = new int[2];
            int[] other = new int[2];
            getLocationInWindow(own);
            mapView.getLocationInWindow(other);
            MotionEvent copy = MotionEvent.obtain(event);
            copy.offsetLocation(own[0] - other[0], own[1] - other[1]);
            // A still up is sent as a cancel, so the map ends its gesture without treating the tap
            // as its own.
            if (action == MotionEvent.ACTION_UP && !moved) copy.setAction(MotionEvent.ACTION_CANCEL);
            mapView.dispatchTouchEvent(copy);
            // The copy came from MotionEvent.obtain, so it is recycled once dispatched.
            copy.recycle();
        }
        // Returning true keeps the rest of the gesture coming to this view after the down.
        return true;
    }

    private void addPointAt(int x, int y) {
        if (map == null || mapView == null) return;
        int[] own = new int[2];
        int[] other = new int[2];
        getLocationInWindow(own);
        mapView.getLocationInWindow(other);
        // The tap is moved into the map view's coordinates, as in onTouchEvent, before the
        // projection turns it into a position. A null result adds nothing.
        GeoPoint point = map.getProjection().fromScreenLocation(new Point(x + own[0] - other[0], y + own[1] - other[1]));
        if (point == null) return;
        points.add(point);
        pointsChanged();
    }

    private void pointsChanged() {
        undoButton.setImageResource(points.isEmpty() ? R.drawable.icon_step_last_disable : R.drawable.icon_step_last_enable);
        redraw();
        // complete is points.size() > 1: one point gives false, and two or more give true.
        if (listener != null) listener.onTouchStateChanged(this, points.size() > 1);
    }

    private void setPinsShown(boolean shown) {
        pinsShown = shown;
        pinsButton.setText(shown ? R.string.btn_hide_point : R.string.btn_show_point);
    }

    private void redraw() {
        removeDrawing();
        if (map == null || points.isEmpty()) return;
        // The start marker sits on the first point, centred by its 0.5 anchor, and shows even for
        // a single point. The line needs two points.
        startMarker = map.addMarker(new MarkerOptions().position(points.get(0)).anchor(0.5f, 0.5f)
                .icon(BitmapDescriptor.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.oval_normal))));
        if (points.size() > 1) {
            line = map.addPolyline(new PolylineOptions().add(points.toArray(new GeoPoint[0])).color(routeColor).width(10));
        }
    }

    /**
     * Fields are nulled after removal, so a second call does not remove the same overlay twice.
     */
    private void removeDrawing() {
        if (line != null) {
            line.remove();
            line = null;
        }
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
    }

    private TextView label(int textRes) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 38);
        view.setTextColor(getResources().getColor(R.color.dw_primary));
        view.setPadding(20, 10, 20, 10);
        view.setText(textRes);
        return view;
    }

    /**
     * Square sizes in pixels, with 8 px between tools.
     */
    private LinearLayout.LayoutParams toolParams(int size) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = 8;
        return params;
    }
}
