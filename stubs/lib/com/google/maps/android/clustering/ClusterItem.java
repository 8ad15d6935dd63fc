// Stand-in for the Google Maps Android utility library's ClusterItem (not served).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
