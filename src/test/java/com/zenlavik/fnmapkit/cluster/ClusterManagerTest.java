/*
 * Feeds a ClusterManager 121 points and records each cluster set its renderer receives: 120 points
 * lie close together and one lies a degree away. At zoom 12 the close run must form one cluster
 * and the far point another; at zoom 21 the close run must split up. The map comes from an
 * FNMapView that is created but not laid out, with the looper idled so getMapAsync delivers its
 * controller.
 */
package com.zenlavik.fnmapkit.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.clustering.Cluster;
import com.zenlavik.fnmapkit.clustering.MapClusterItem;
import com.zenlavik.fnmapkit.clustering.view.ClusterRenderer;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.Marker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Points near each other on the screen are shown as one cluster, found through the QuadTree. */
@RunWith(RobolectricTestRunner.class)
public class ClusterManagerTest {

    /**
     * A plain item with a fixed position, no title or snippet, and visible.
     */
    static class Item implements MapClusterItem {
        final GeoPoint position;

        Item(double latitude, double longitude) {
            position = new GeoPoint(latitude, longitude);
        }

        public GeoPoint getPosition() {
            return position;
        }

        public String getTitle() {
            return null;
        }

        public String getSnippet() {
            return null;
        }

        public boolean isVisible() {
            return true;
        }
    }

    @Test
    public void nearPointsFormOneClusterUntilZoomedIn() {
        FNMapView view = new FNMapView(RuntimeEnvironment.getApplication());
        view.onCreate(null);
        // A one-element array lets the anonymous callback store the controller.
        final MapController[] map = new MapController[1];
        view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController controller) {
                map[0] = controller;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new GeoPoint(25, 121), 12));

        ClusterManager<Item> manager = new ClusterManager<>(view.getContext(), map[0]);
        final ArrayList<Set<? extends Cluster<Item>>> shown = new ArrayList<>();
        // Only onClustersChanged matters here; each call appends one set, so shown.get(0) comes
        // from the first cluster() and shown.get(1) from the second.
        manager.setRenderer(new ClusterRenderer<Item>() {
            public void onClustersChanged(Set<? extends Cluster<Item>> clusters) {
                shown.add(clusters);
            }

            public Cluster<Item> getCluster(Marker marker) {
                return null;
            }

            public Item getItem(Marker marker) {
                return null;
            }

            public void onItemUpdated(Item item) {
            }
        });
        // More than a QuadTree leaf holds, so the tree splits
        ArrayList<Item> near = new ArrayList<>();
        // Points step 1e-5° in both latitude and longitude, so the run covers 1.19e-3°, about 3.5
        // px at zoom 12, where the world is 256 × 4096 px wide.
        for (int i = 0; i < 120; i++) near.add(new Item(25 + i * 1e-5, 121 + i * 1e-5));
        manager.addItems(near);
        // A degree away from the run, this point stays on its own.
        manager.addItem(new Item(26, 122));
        manager.cluster();

        Iterator<? extends Cluster<Item>> clusters = shown.get(0).iterator();
        assertEquals(2, shown.get(0).size());
        // The close cluster is expected first in the set, with its items in insertion order.
        assertEquals(near, new ArrayList<>(clusters.next().getItems()));
        assertEquals(1, clusters.next().getSize());

        // At zoom 21 the world is 512 times wider than at zoom 12, so the run spans about 1775 px
        // and neighbouring points sit about 15 px apart.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new GeoPoint(25, 121), 21));
        manager.cluster();
        assertTrue(shown.get(1).size() > 2);
    }
}
