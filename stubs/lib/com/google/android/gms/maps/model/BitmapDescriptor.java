// Stand-in for Google Play services maps BitmapDescriptor (not served): names a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable the map draws for a marker with this icon. */
    public int getResourceId() {
        return resourceId;
    }
}
