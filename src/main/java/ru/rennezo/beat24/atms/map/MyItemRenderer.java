/*
 * Customises how the map clustering library draws AbstractMarker items. Single items get a fixed
 * marker icon and their description as the snippet. Clusters keep the default cluster look but
 * carry the literal snippet "cluster".
 */
package ru.rennezo.beat24.atms.map;

import android.content.Context;
import android.view.LayoutInflater;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import ru.rennezo.beat24.R;

public class MyItemRenderer extends DefaultClusterRenderer<AbstractMarker> {

    /**
     * Icons are built once when the class loads and are shared by every renderer instance.
     */
    private static final BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker);
    private static final BitmapDescriptor focusedMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_focused);

    public MyItemRenderer(Context context, GoogleMap map, ClusterManager clusterManager, LayoutInflater layoutInflater) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(AbstractMarker atm, MarkerOptions markerOptions) {
        markerOptions.icon(markerIcon);
        markerOptions.snippet(atm.getDescription());
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<AbstractMarker> cluster, MarkerOptions markerOptions) {
        // super runs first so the default cluster icon is set before the snippet is added.
        super.onBeforeClusterRendered(cluster, markerOptions);
        markerOptions.snippet("cluster");
    }
}
