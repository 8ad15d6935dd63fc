// Stand-in for the Google Maps Android utility library's ClusterManager (not served): groups items at equal positions and hands them to the renderer.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> {
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /** One cluster per distinct position; a cluster of one item is drawn as that item. */
    public void cluster() {
        // In this stub, only items at exactly equal coordinates are grouped, and the grouping runs
        // at once on the calling thread. The utility library's ClusterManager instead groups
        // nearby items by a zoom-dependent distance and reclusters in the background.
        Map<String, ItemCluster<T>> byPosition = new LinkedHashMap<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            String key = position.latitude + "," + position.longitude;
            ItemCluster<T> cluster = byPosition.get(key);
            if (cluster == null) {
                cluster = new ItemCluster<>(position);
                byPosition.put(key, cluster);
            }
            cluster.items.add(item);
        }
        Set<Cluster<T>> clusters = new LinkedHashSet<Cluster<T>>(byPosition.values());
        renderer.onClustersChanged(clusters);
    }

    private static class ItemCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        ItemCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }
    }
}
