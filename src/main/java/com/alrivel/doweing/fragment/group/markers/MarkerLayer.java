/*
 * Extends the library's cluster manager with a list of selected markers and a map from each marker
 * to the data shown in its info window. Each change looks up the map view that currently draws the
 * marker: the cluster's view if the marker is clustered, or its own otherwise. It then asks the
 * renderer to redraw that view or to show or hide its info window. All drawing goes through
 * PinOverlayRenderer, and with any other renderer no redraw or info window happens. Adding an item
 * clears its stored data first.
 */
package com.alrivel.doweing.fragment.group.markers;

import android.content.Context;

import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.clustering.Cluster;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.clustering.view.ClusterRenderer;
import com.zenlavik.fnmapkit.model.Marker;
import com.alrivel.doweing.util.ThreadChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Objects;

public class MarkerLayer extends ClusterManager<MapMarker> {
    
    /**
     * Kept in selection order with no duplicates, and guarded by its own lock, separate from the
     * one on markerData.
     */
    private final ArrayList<MapMarker> selectedMarkers = new ArrayList<>();
    /**
     * Kept in insertion order; an entry is only added when a view for the marker was found.
     */
    private final LinkedHashMap<MapMarker, Object> markerData = new LinkedHashMap<>();

    public MarkerLayer(Context context, MapController mapController) {
        super(context, mapController);
    }

    @Override
    public void clearItems() {
        // The info windows are hidden and the data dropped before the base class clears its items.
        ThreadChecker.checkThread();
        
        clearData();
        super.clearItems();
    }

    /**
     * Adds nothing: it asks the renderer to redraw the cluster's view.
     */
    public void addClusterNode(Cluster<MapMarker> clusterNode) {
        
        ClusterRenderer<MapMarker> rendererLayer = getRenderer();
        if (rendererLayer instanceof PinOverlayRenderer) {
            ((PinOverlayRenderer) rendererLayer).refreshCluster(clusterNode);
        }
    }
    
    /**
     * Likewise, this only redraws the single marker through the renderer.
     */
    public void addMarker(MapMarker marker) {
        
        ClusterRenderer<MapMarker> rendererLayer = getRenderer();
        if (rendererLayer instanceof PinOverlayRenderer) {
            ((PinOverlayRenderer) rendererLayer).updateMarker(marker);
        }
    }

    /**
     * Removes the data only if it equals the stored value (Objects.equals, so null matches null);
     * true means it was removed and the info window hidden.
     */
    public boolean removeMarker(MapMarker marker, Object data) {

        return detachMarker(marker, data, false);
    }
    
    public void setSelected(MapMarker marker, boolean selected) {

        ThreadChecker.checkThread();
        if (marker == null) {
            return;
        }
        
        synchronized (selectedMarkers) {
            // Only a real change goes on: selecting a marker already in the list, or deselecting
            // one that isn't there, returns without touching the flag or redrawing.
            if (selected && !selectedMarkers.contains(marker)) {
                selectedMarkers.add(marker);
            } else if (!(!selected && selectedMarkers.remove(marker))){
                return;
            }
            // Set after the list change so the flag and the list agree.
            marker.setExpanded(selected);
            
            // A clustered marker is drawn by its cluster's view, so that view is the one redrawn.
            Cluster<MapMarker> clusterNode = marker.getClusterNode();
            if (clusterNode != null) {
                addClusterNode(clusterNode);
            } else {
                addMarker(marker);
            }
        }
    }
    
    public void setClustered(boolean clustered) {
        ClusterRenderer<MapMarker> rendererLayer = getRenderer();
        if (rendererLayer instanceof PinOverlayRenderer) {
            ((PinOverlayRenderer) rendererLayer).setClusteringEnabled(clustered);
        }
    }
    
    /**
     * Replaces any earlier data for the marker; when no view is found, or the renderer is another
     * type, nothing is stored and no window opens.
     */
    public void setData(MapMarker marker, Object data) {
        ThreadChecker.checkThread();
        if (marker == null) {
            return;
        }
        
        synchronized (markerData) {
            ClusterRenderer<MapMarker> rendererLayer = getRenderer();
            if (rendererLayer instanceof PinOverlayRenderer) {
                Marker mapMarker;
                
                Cluster<MapMarker> clusterNode = marker.getClusterNode();
                if (clusterNode != null) {
                    mapMarker = ((PinOverlayRenderer) rendererLayer).getClusterMarker(clusterNode);
                } else {
                    mapMarker = ((PinOverlayRenderer) rendererLayer).updateMarker(marker);
                }
                if (mapMarker != null) {
                    markerData.put(marker, data);
                    mapMarker.showInfoWindow();
                }
            }
        }
    }
    
    public void setHighlighted(MapMarker marker, boolean highlighted) {
        
        ThreadChecker.checkThread();
        if (marker == null) {
            return;
        }
        
        // Unlike setSelected, there is no list and no change check: the flag is set and the view
        // redrawn every time.
        marker.setHighlighted(highlighted);
        Cluster<MapMarker> clusterNode = marker.getClusterNode();
        if (clusterNode != null) {
            addClusterNode(clusterNode);
        } else {
            addMarker(marker);
        }
    }

    /**
     * Resolves a tapped view first as a cluster, returning the data of each member that has some,
     * in the order the cluster yields its items; otherwise it resolves the view as a single
     * marker. Returns a new map, which is empty for a null or unknown view or when nothing is
     * stored.
     */
    public LinkedHashMap<MapMarker, Object> getMarkersAt(Marker markerView) {
        synchronized (markerData) {
            LinkedHashMap<MapMarker, Object> data = new LinkedHashMap<>();
            if (markerView != null) {
                ClusterRenderer<MapMarker> renderer = getRenderer();
                if (renderer instanceof PinOverlayRenderer) {
                    Cluster<MapMarker> node = ((PinOverlayRenderer) renderer).getCluster(markerView);
                    if (node != null) {
                        for (MapMarker marker : node.getItems()) {
                            if (markerData.containsKey(marker)) {
                                data.put(marker, markerData.get(marker));
                            }
                        }
                    } else {
                        MapMarker marker = ((PinOverlayRenderer) renderer).getItem(markerView);
                        if (marker != null) {
                            if (markerData.containsKey(marker)) {
                                data.put(marker, markerData.get(marker));
                            }
                        }
                    }
                }
            }
            return data;
        }
    }

    @Override
    public void addItem(MapMarker mapMarker) {

        ThreadChecker.checkThread();
        // A forced detach drops any data left from an earlier add, so a re-added marker starts
        // with no info window.
        detachMarker(mapMarker, null, true);
        super.addItem(mapMarker);
    }

    /**
     * Shared by addItem and the two-argument removeMarker; removal needs both a view and a stored
     * entry, and forceDetach skips the data comparison.
     */
    private boolean detachMarker(MapMarker item, Object data, boolean forceDetach) {

        ThreadChecker.checkThread();
        if (item == null) {
            return false;
        }

        synchronized (markerData) {
            ClusterRenderer<MapMarker> rendererLayer = getRenderer();
            if (rendererLayer instanceof PinOverlayRenderer) {
                Marker mapMarker;

                Cluster<MapMarker> clusterNode = item.getClusterNode();
                if (clusterNode != null) {
                    mapMarker = ((PinOverlayRenderer) rendererLayer).getClusterMarker(clusterNode);
                } else {
                    mapMarker = ((PinOverlayRenderer) rendererLayer).updateMarker(item);
                }

                if (mapMarker != null && markerData.containsKey(item)) {

                    if (forceDetach || Objects.equals(markerData.get(item), data)) {
                        markerData.remove(item);
                        mapMarker.hideInfoWindow();
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    public void addMarkers(Collection<MapMarker> markers) {
        ThreadChecker.checkThread();
        for (MapMarker marker : markers) {
            // Goes through addItem, so each marker also loses its stored data.
            addItem(marker);
        }
    }
    
    public ArrayList<MapMarker> getSelectedMarkers() {
        synchronized (selectedMarkers) {
            // Copied under the lock so callers can iterate without holding it.
            return new ArrayList<>(selectedMarkers);
        }
    }
    
    public void clearData() {
        ThreadChecker.checkThread();
        synchronized (markerData) {
            ClusterRenderer<MapMarker> rendererLayer = getRenderer();
            if (rendererLayer instanceof PinOverlayRenderer) {
                // A marker whose view can't be found is skipped for hiding but still cleared
                // below.
                for (MapMarker item : markerData.keySet()) {
                    Marker mapMarker;
                    
                    Cluster<MapMarker> clusterNode = item.getClusterNode();
                    if (clusterNode != null) {
                        mapMarker = ((PinOverlayRenderer) rendererLayer).getClusterMarker(clusterNode);
                    } else {
                        mapMarker = ((PinOverlayRenderer) rendererLayer).updateMarker(item);
                    }

                    if (mapMarker != null) {
                        mapMarker.hideInfoWindow();
                    }
                }
                // The clearing sits inside the renderer check, so with another renderer the data
                // is kept.
                markerData.clear();
            }
        }
    }

    public ArrayList<MapMarker> getSelectedItems() {
        return getSelectedMarkers();
    }

    public void setShown(MapMarker marker, boolean shown) {
        setSelected(marker, shown);
    }

    public void addSelectedItem(MapMarker marker, boolean selected) {
        setSelected(marker, selected);
    }

    public void addFocusedItem(MapMarker marker, boolean highlighted) {
        setHighlighted(marker, highlighted);
    }

    /**
     * Redraws the marker, as addMarker does.
     */
    public void updateMarker(MapMarker marker) {
        addMarker(marker);
    }

    /**
     * Unlike the two-argument form, this removes the marker from the cluster manager itself rather
     * than only its data.
     */
    public void removeMarker(MapMarker marker) {
        removeItem(marker);
    }

    // The info-window data of a marker under the names the screens use: a pin, route, comment,
    // drawing or chat shown at its member's marker.

    public void attach(MapMarker marker, Object data) {
        setData(marker, data);
    }

    public void setRouteData(MapMarker marker, Object route) {
        setData(marker, route);
    }

    public void updateMemberPin(MapMarker marker, Object pin) {
        setData(marker, pin);
    }

    public void showComment(MapMarker marker, Object comment) {
        setData(marker, comment);
    }

    public void showDrawing(MapMarker marker, Object drawing) {
        setData(marker, drawing);
    }

    public void showChat(MapMarker marker, Object chat) {
        setData(marker, chat);
    }

    /**
     * Makes the same check as removeMarker(marker, data).
     */
    public boolean detach(MapMarker marker, Object data) {
        return removeMarker(marker, data);
    }
}
