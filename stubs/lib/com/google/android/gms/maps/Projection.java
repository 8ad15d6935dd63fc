// Stand-in for Google Play services maps Projection (not served): Web Mercator maths on the map's view size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The world is 256 * 2^zoom dp wide at a zoom level; the camera target sits at the centre of a
 * view of widthPx x heightPx pixels.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int widthPx;
    private final int heightPx;
    private final float density;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        this.camera = camera;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.density = density;
    }

    private double worldPx() {
        return 256 * Math.pow(2, camera.zoom) * density;
    }

    private static double x(double longitude, double world) {
        return (longitude + 180) / 360 * world;
    }

    private static double y(double latitude, double world) {
        double rad = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * world;
    }

    /**
     * Ignores the camera's tilt and bearing in this stub, unlike the Maps SDK, whose projection
     * follows a tilted or rotated camera.
     */
    public Point toScreenLocation(LatLng location) {
        double world = worldPx();
        double dx = x(location.longitude, world) - x(camera.target.longitude, world);
        double dy = y(location.latitude, world) - y(camera.target.latitude, world);
        return new Point((int) Math.round(widthPx / 2.0 + dx), (int) Math.round(heightPx / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldPx();
        double px = x(camera.target.longitude, world) + point.x - widthPx / 2.0;
        double py = y(camera.target.latitude, world) + point.y - heightPx / 2.0;
        double longitude = px / world * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world))));
        return new LatLng(latitude, longitude);
    }

    /**
     * Gives only latLngBounds here, while the SDK's VisibleRegion also holds the four corner
     * points.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, heightPx));
        LatLng northeast = fromScreenLocation(new Point(widthPx, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
