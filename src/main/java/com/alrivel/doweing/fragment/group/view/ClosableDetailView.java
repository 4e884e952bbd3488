/*
 * Shows a card for one pin, with a small map embedded below the text. show stores the pin, the
 * positions and the distance, moves the given map view into the card, and either refreshes or
 * shows the dialog. drawOnMap then places markers once the map is ready. bind rebuilds the card's
 * text and re-inserts the shared mapContainer, which holds the borrowed map view. onClosed removes
 * the markers and releases the map view by detaching it from the container.
 */
package com.alrivel.doweing.fragment.group.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MarkerOptions;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.SectorPin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The speed camera card: the camera's type and speed limit, how far away it is, and a small map
 * (the map view the screen hands in, e.g. its satellite map) with the camera and the given
 * positions. The close button closes it; tapping the title reports the pin.
 */
public class ClosableDetailView extends DetailDialogView {

    public interface OnPinSelectedListener {
        default void onPinSelected(Pin pin) {
        }
    }

    /**
     * A quarter of the height given to the constructor, used as the height of the map row; for
     * example, 1920 px gives 480 px.
     */
    private final int mapHeight;
    /**
     * One container reused across binds; the map view handed in is moved into it and is never
     * created here.
     */
    private final FrameLayout mapContainer;
    /**
     * Markers this card added to the map. clearMarkers removes them before new ones are drawn and
     * when the card closes.
     */
    private final ArrayList<MapMarker> mapMarkers = new ArrayList<>();
    private OnPinSelectedListener listener;
    private FNMapView mapView;
    /**
     * Never null, because show replaces a null list with an empty one.
     */
    private List<GeoPoint> positions = Collections.emptyList();
    /**
     * In metres. A negative value, as at the start, leaves the distance row out of the card.
     */
    private float distance = -1;

    /**
     * width and height are the screen's; the small map takes a quarter of the height.
     */
    public ClosableDetailView(Context context, int width, int height) {
        super(context);
        mapHeight = height / 4;
        mapContainer = new FrameLayout(context);
    }

    /**
     * The screen's metrics, and the metrics the small map is sized from.
     */
    public ClosableDetailView(Context context, DisplayMetrics display, DisplayMetrics image) {
        this(context, display.widthPixels, image.heightPixels);
    }

    public void setListener(OnPinSelectedListener listener) {
        this.listener = listener;
    }

    public void setOnPinSelectedListener(OnPinSelectedListener listener) {
        setListener(listener);
    }

    /**
     * Shows the camera, the user's own position and the distance to the camera in metres.
     */
    public void showSpeedCamera(Pin pin, FNMapView mapView, GeoPoint myPosition, float distance) {
        show(pin, mapView, myPosition != null ? Collections.singletonList(myPosition)
                : Collections.<GeoPoint>emptyList(), distance);
    }

    public void showDetail(Pin pin, FNMapView mapView, ArrayList<GeoPoint> positions, float distance) {
        show(pin, mapView, positions, distance);
    }

    /**
     * Shows the camera with the members' positions and the distance to the camera in metres.
     */
    public void show(Pin pin, FNMapView mapView, List<GeoPoint> positions, float distance) {
        this.pin = pin;
        this.positions = positions != null ? positions : Collections.<GeoPoint>emptyList();
        this.distance = distance;
        // When another map view is handed in, the old one is first taken out of the container so
        // it can be used elsewhere. The same view is left where it is.
        if (this.mapView != mapView) {
            detachMap();
            this.mapView = mapView;
        }
        // The card is updated or shown before drawOnMap is asked to place markers.
        if (isShowing()) {
            refresh();
        } else {
            show();
        }
        drawOnMap();
    }

    @Override
    protected void bind() {
        Context context = getContext();
        // Without a pin, the title falls back to the speed camera label.
        String title = pin != null ? pin.getTitle() : context.getString(R.string.pin_type_speed_cam);
        LinearLayout card = buildCard(title);
        // The click goes on the first child of the card that buildCard returns. With no pin or no
        // listener, a tap does nothing.
        card.getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pin != null && listener != null) listener.onPinSelected(pin);
            }
        });

        if (pin instanceof SectorPin) {
            SectorPin camera = (SectorPin) pin;
            // The ${TYPE} and ${NUM} placeholders in the strings are replaced with the camera's
            // type name and speed limit. Pins that are not a SectorPin get neither line.
            card.addView(text(context.getString(R.string.point_speed_cam_card_title)
                    .replace("${TYPE}", SectorPin.typeName(context, camera.getSpeedType())), 40, R.color.dw_gray1));
            card.addView(text(context.getString(R.string.point_speed_cam_speed_limit_title) + " "
                    + context.getString(R.string.unit_speed).replace("${NUM}", String.valueOf(camera.getSpeedLimit())),
                    40, R.color.dw_danger));
        }
        if (distance >= 0) {
            // The distance is rounded to whole metres; for example, 12.6 becomes 13.
            TextView distanceText = text(context.getString(R.string.label_distance) + " "
                    + String.format(Locale.getDefault(), "%.0f", distance) + context.getString(R.string.label_m),
                    40, R.color.dw_gray3);
            card.addView(distanceText);
        }

        // A view can have only one parent, so the container is taken out of its previous card
        // before it is added to this one. The same applies to the map view, which may still sit in
        // another layout.
        if (mapContainer.getParent() != null) {
            ((ViewGroup) mapContainer.getParent()).removeView(mapContainer);
        }
        if (mapView != null && mapView.getParent() != mapContainer) {
            if (mapView.getParent() != null) ((ViewGroup) mapView.getParent()).removeView(mapView);
            mapContainer.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mapHeight);
        mapParams.topMargin = 20;
        card.addView(mapContainer, mapParams);
    }

    @Override
    protected void onClosed() {
        // The markers are removed while mapView is still referenced; after that, the map view is
        // released from the container.
        clearMarkers();
        detachMap();
    }

    private void drawOnMap() {
        if (mapView == null || pin == null) return;
        final Pin shown = pin;
        // Snapshots the pin and a copy of positions, so a later show does not change what this
        // pending callback draws.
        final List<GeoPoint> shownPositions = new ArrayList<>(positions);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController map) {
                // If another pin was shown before the map became ready, this callback draws
                // nothing.
                if (shown != pin) return;
                clearMarkers();
                com.zenlavik.fnmapkit.model.GeoPoint target = shown.getLocation();
                // The old markers are already cleared at this point, so a pin without a location
                // leaves the map empty.
                if (target == null) return;
                mapMarkers.add(map.addMarker(new MarkerOptions().position(target)
                        .icon(BitmapDescriptor.fromBitmap(android.graphics.BitmapFactory.decodeResource(
                                getResources(), R.drawable.icon_speed_limit_s)))));
                // Adds one marker per non-null position, converted with toGeoPoint because
                // positions use the app's GeoPoint type.
                for (GeoPoint position : shownPositions) {
                    if (position == null) continue;
                    mapMarkers.add(map.addMarker(new MarkerOptions().position(position.toGeoPoint())
                            .icon(BitmapDescriptor.fromBitmap(android.graphics.BitmapFactory.decodeResource(
                                    getResources(), R.drawable.circle_current_location)))));
                }
                // Centres on the camera at zoom 17, regardless of where the positions lie.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 17f));
            }
        });
    }

    private void clearMarkers() {
        for (MapMarker marker : mapMarkers) {
            if (marker != null) marker.remove();
        }
        mapMarkers.clear();
    }

    private void detachMap() {
        // Detaches only when the map view is still in this container, so a map view already placed
        // elsewhere is left alone.
        if (mapView != null && mapView.getParent() == mapContainer) {
            mapContainer.removeView(mapView);
        }
    }
}
