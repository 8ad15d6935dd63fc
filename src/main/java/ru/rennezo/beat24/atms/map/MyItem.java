/*
 * Map cluster item that pairs a LatLng, built once in the constructor, with an int marker and the
 * Atm it stands for.
 */
package ru.rennezo.beat24.atms.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import ru.rennezo.beat24.objects.Atm;

public class MyItem implements ClusterItem {
    private final LatLng mPosition;
    public final int marker;
    public final Atm atm;

    public MyItem(double lat, double lng, int marker, Atm atm) {
        mPosition = new LatLng(lat, lng);
        this.marker = marker;
        this.atm = atm;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
}
