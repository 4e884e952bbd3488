package com.alrivel.doweing.fragment.group.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.clustering.Cluster;
import com.zenlavik.fnmapkit.clustering.view.ClusterRenderer;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.Marker;
import com.zenlavik.fnmapkit.model.MarkerOptions;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.fragment.group.AvatarMarkerView;
import com.alrivel.doweing.fragment.group.TrackPinView;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Draws a MarkerLayer's items on the map: a member as their avatar, a pin as the pin shape with
 * its emoji (focused while selected or highlighted), a mission as a badge ring (green once
 * collected), a pin being placed as the focused shape. With clustering on, a cluster of several
 * items is one round marker with their count; with it off every item has its own marker.
 */
public class PinOverlayRenderer implements ClusterRenderer<MapMarker> {

    private static final int CLUSTER_SIZE = 110;

    private final Context context;
    private final MapController map;
    private final MarkerLayer layer;
    private final AutoScaler scaler;
    private final TrackPinView pinView;
    private final AvatarMarkerView avatarView;
    private boolean clusteringEnabled;

    private final HashMap<MapMarker, Marker> itemMarkers = new HashMap<>();
    private final HashMap<Cluster<MapMarker>, Marker> clusterMarkers = new HashMap<>();
    private final HashMap<Marker, MapMarker> itemsByMarker = new HashMap<>();
    private final HashMap<Marker, Cluster<MapMarker>> clustersByMarker = new HashMap<>();

    public PinOverlayRenderer(Context context, MapController map, MarkerLayer layer) {
        this(context, map, layer, true);
    }

    public PinOverlayRenderer(Context context, MapController map, MarkerLayer layer, boolean clusteringEnabled) {
        this.context = context;
        this.map = map;
        this.layer = layer;
        this.clusteringEnabled = clusteringEnabled;
        this.scaler = new AutoScaler(context, 1080, 1920, 0);
        this.pinView = new TrackPinView(context);
        this.avatarView = new AvatarMarkerView(context);
    }

    /**
     * Off, every item gets its own marker at the next clustering.
     */
    public void setClusteringEnabled(boolean enabled) {
        if (clusteringEnabled == enabled) return;
        clusteringEnabled = enabled;
        layer.cluster();
    }

    /**
     * Replaces the markers. An item whose marker (or whose cluster's marker) had its info window
     * open gets it open again on its new marker.
     */
    @Override
    public void onClustersChanged(Set<? extends Cluster<MapMarker>> clusters) {
        HashSet<MapMarker> withInfoWindow = new HashSet<>();
        for (Map.Entry<MapMarker, Marker> entry : itemMarkers.entrySet()) {
            if (entry.getValue().isInfoWindowShown()) withInfoWindow.add(entry.getKey());
        }
        for (Map.Entry<Cluster<MapMarker>, Marker> entry : clusterMarkers.entrySet()) {
            if (entry.getValue().isInfoWindowShown()) withInfoWindow.addAll(entry.getKey().getItems());
        }
        removeAll();
        for (Cluster<MapMarker> cluster : clusters) {
            if (clusteringEnabled && cluster.getSize() > 1) {
                for (MapMarker item : cluster.getItems()) {
                    item.setClusterNode(cluster);
                }
                Marker marker = map.addMarker(new MarkerOptions().position(cluster.getPosition())
                        .icon(clusterIcon(cluster.getSize())).anchor(0.5f, 0.5f));
                clusterMarkers.put(cluster, marker);
                clustersByMarker.put(marker, cluster);
                for (MapMarker item : cluster.getItems()) {
                    if (withInfoWindow.contains(item)) {
                        marker.showInfoWindow();
                        break;
                    }
                }
            } else {
                for (MapMarker item : cluster.getItems()) {
                    item.setClusterNode(null);
                    if (item.getPosition() == null) continue;
                    Marker marker = map.addMarker(new MarkerOptions().position(item.getPosition())
                            .icon(itemIcon(item)).anchor(0.5f, item.type == MapMarker.MarkerType.TYPE_MEMBER ? 0.5f : 1f));
                    itemMarkers.put(item, marker);
                    itemsByMarker.put(marker, item);
                    if (withInfoWindow.contains(item)) marker.showInfoWindow();
                }
            }
        }
    }

    @Override
    public void onItemUpdated(MapMarker item) {
        Cluster<MapMarker> cluster = item.getClusterNode();
        if (cluster != null) {
            refreshCluster(cluster);
        } else {
            updateMarker(item);
        }
    }

    /**
     * Redraws the item's own marker (its look and position) and returns it, or null when the item
     * has no marker of its own.
     */
    public Marker updateMarker(MapMarker item) {
        Marker marker = itemMarkers.get(item);
        if (marker == null) return null;
        if (item.getPosition() != null) marker.setPosition(item.getPosition());
        marker.setIcon(itemIcon(item));
        marker.refresh();
        return marker;
    }

    /**
     * Redraws the cluster's marker.
     */
    public void refreshCluster(Cluster<MapMarker> cluster) {
        Marker marker = clusterMarkers.get(cluster);
        if (marker == null) return;
        marker.setIcon(clusterIcon(cluster.getSize()));
        marker.refresh();
    }

    public Marker getClusterMarker(Cluster<MapMarker> cluster) {
        return clusterMarkers.get(cluster);
    }

    @Override
    public Cluster<MapMarker> getCluster(Marker marker) {
        return clustersByMarker.get(marker);
    }

    @Override
    public MapMarker getItem(Marker marker) {
        return itemsByMarker.get(marker);
    }

    private void removeAll() {
        for (Map.Entry<Marker, MapMarker> entry : itemsByMarker.entrySet()) {
            entry.getKey().remove();
        }
        for (Marker marker : clustersByMarker.keySet()) {
            marker.remove();
        }
        itemMarkers.clear();
        itemsByMarker.clear();
        clusterMarkers.clear();
        clustersByMarker.clear();
    }

    private BitmapDescriptor itemIcon(MapMarker item) {
        boolean focused = item.isExpanded() || item.isHighlighted();
        switch (item.type) {
            case TYPE_MEMBER: {
                ImageView avatar = avatarView.getAvatarView();
                Certificate photo = item.member != null ? item.member.getAvatar() : null;
                avatar.setImageResource(R.drawable.group_avatar_guest);
                if (photo != null) ImageLoaderManager.getInstance().displayItem(photo, avatar);
                return BitmapDescriptor.fromBitmap(snapshot(avatarView));
            }
            case TYPE_MISSION: {
                boolean collected = item.getMission() != null && item.getMission().getStartTime() != null;
                pinView.pinBackground.setBackgroundResource(collected ? R.drawable.oval_stroke_8_collection_status_3
                        : R.drawable.oval_stroke_8_collection_status_1);
                pinView.pinLabel.setVisibility(View.GONE);
                return BitmapDescriptor.fromBitmap(snapshot(pinView));
            }
            case TYPE_NEW_PIN:
                pinView.pinBackground.setBackgroundResource(R.drawable.ic_pin_pin_bg_focus);
                pinView.pinLabel.setVisibility(View.GONE);
                return BitmapDescriptor.fromBitmap(snapshot(pinView));
            case TYPE_PIN:
            default: {
                Pin pin = item.getPin();
                pinView.pinBackground.setBackgroundResource(focused ? R.drawable.icon_pin_30_focus_45
                        : R.drawable.icon_pin_30_unread_s);
                String emoji = pin != null ? pin.getEmoji() : null;
                pinView.pinLabel.setText(emoji);
                pinView.pinLabel.setVisibility(emoji != null && !emoji.isEmpty() ? View.VISIBLE : View.GONE);
                return BitmapDescriptor.fromBitmap(snapshot(pinView));
            }
        }
    }

    private BitmapDescriptor clusterIcon(int count) {
        int size = scaler.scaleDimension(CLUSTER_SIZE);
        TextView view = new TextView(context);
        view.setBackgroundResource(R.drawable.oval_normal);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(context.getResources().getColor(R.color.dw_gray1));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleDimension(40));
        view.setText(String.valueOf(count));
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        return BitmapDescriptor.fromBitmap(snapshot(view));
    }

    /**
     * Draws an already laid-out view into a new bitmap of its size.
     */
    private static Bitmap snapshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
