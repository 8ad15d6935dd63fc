/*
 * Base for map cluster items: it holds a coordinate pair, a description and prepared marker
 * options, and implements the clustering library's ClusterItem position; subclasses must supply
 * toString.
 */
package ru.rennezo.beat24.atms.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;

public abstract class AbstractMarker implements ClusterItem {
    protected double latitude;
    protected double longitude;
    protected String description;
    protected MarkerOptions marker;

    @Override
    public LatLng getPosition() {
        // A new LatLng is built on each call, so changes to latitude or longitude show up in the
        // next call.
        return new LatLng(latitude, longitude);
    }

    protected AbstractMarker(double latitude, double longitude, String description, MarkerOptions marker) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
        this.marker = marker;
    }

    public MarkerOptions getMarker() {
        return marker;
    }

    public String getDescription() {
        return description;
    }

    @Override
    abstract public String toString();
}
