/*
 * A cluster item for one trading place whose marker options are placed at its own coordinates.
 */
package ru.rennezo.beat24.atms.map;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ru.rennezo.beat24.R;

public class AtmItem extends AbstractMarker {
    /**
     * Icon descriptor created once for the class from the plain marker drawable.
     */
    private static final BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker);
    /**
     * This field hides the base class's description: the constructor fills it through
     * setDescription after super has set the inherited one, getDescription and toString read only
     * this copy, and setDescription leaves the base field unchanged.
     */
    private String description;


    public AtmItem(String description, double latitude, double longitude) {
        super(latitude, longitude, description, new MarkerOptions().position(new LatLng(latitude, longitude)));
        setDescription(description);
    }

    @Override
    public String toString() {
        return "Trade place: " + getDescription();
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
