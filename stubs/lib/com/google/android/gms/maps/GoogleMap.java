// Stand-in for Google Play services maps GoogleMap (not served): keeps markers and camera in memory and draws them on a plain View.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera moves notify the camera change listener once, posted to the main looper (as the real map
 * does after a frame). A tap on the map view hits the top-most marker under the finger (its icon
 * box, anchored bottom-centre) and calls the marker click listener; if that returns false the
 * camera centres on the marker. A tap elsewhere calls the map click listener; a drag pans the
 * camera. Tests can tap a marker at getProjection().toScreenLocation(marker.getPosition()).
 */
public final class GoogleMap implements Marker.Owner {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean cameraChangePosted;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private boolean myLocationEnabled;
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only the flag is stored and nothing here reads it, so no location dot or button appears,
     * unlike Google Maps, which shows its my-location layer when enabled.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * The type is stored but drawing ignores it, unlike Google Maps, which switches the tiles.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        int width = view.getWidth();
        int height = view.getHeight();
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        if (width == 0 || height == 0) {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        return new Projection(camera, width, height, metrics.density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : Math.max(2, Math.min(21, update.zoom));
        camera = new CameraPosition(target, zoom, 0, 0);
        view.invalidate();
        if (!cameraChangePosted) {
            cameraChangePosted = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cameraChangePosted = false;
                    if (onCameraChangeListener != null) {
                        onCameraChangeListener.onCameraChange(camera);
                    }
                }
            });
        }
    }

    /** No animation: the camera is where the update puts it at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    @Override
    public void onMarkerChanged(Marker marker) {
        view.invalidate();
    }

    @Override
    public void onMarkerRemoved(Marker marker) {
        markers.remove(marker);
        view.invalidate();
    }

    private class MapView extends View {
        private final SparseArray<Bitmap> icons = new SparseArray<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int touchSlop;
        private float downX, downY, lastX, lastY;
        private boolean dragging;

        MapView(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            setBackgroundColor(Color.rgb(0xEA, 0xE6, 0xDF));
        }

        private Bitmap icon(Marker marker) {
            if (marker.getIcon() == null) {
                return null;
            }
            int id = marker.getIcon().getResourceId();
            Bitmap bitmap = icons.get(id);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), id);
                icons.put(id, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Projection projection = getProjection();
            float radius = 8 * getResources().getDisplayMetrics().density;
            paint.setColor(Color.rgb(0xD0, 0x3B, 0x2F));
            for (Marker marker : markers) {
                Point p = projection.toScreenLocation(marker.getPosition());
                Bitmap bitmap = icon(marker);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), null);
                } else {
                    // A marker without an icon is drawn as a plain circle of radius 8 dp, where
                    // Google Maps draws its default pin; tap() counts a hit within 24 dp of its
                    // point.
                    canvas.drawCircle(p.x, p.y, radius, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only single-finger drags and taps are handled, and UiSettings is not consulted. A
            // pinch pans and a double tap counts as two taps, unlike Google Maps, where both zoom.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                        dragging = true;
                    }
                    if (dragging) {
                        Projection projection = getProjection();
                        Point centre = projection.toScreenLocation(camera.target);
                        LatLng target = projection.fromScreenLocation(new Point(
                                (int) (centre.x + lastX - event.getX()), (int) (centre.y + lastY - event.getY())));
                        moveCamera(CameraUpdateFactory.newLatLng(target));
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        tap(event.getX(), event.getY());
                    }
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        private void tap(float x, float y) {
            Projection projection = getProjection();
            float radius = 24 * getResources().getDisplayMetrics().density;
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                Point p = projection.toScreenLocation(marker.getPosition());
                Bitmap bitmap = icon(marker);
                boolean hit = bitmap != null
                        ? Math.abs(x - p.x) <= bitmap.getWidth() / 2f && y <= p.y && y >= p.y - bitmap.getHeight()
                        : Math.hypot(x - p.x, y - p.y) <= radius;
                if (hit) {
                    if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                        // Only the centring part of the default behaviour happens here; unlike
                        // Google Maps, no info window opens for the marker.
                        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    }
                    return;
                }
            }
            if (onMapClickListener != null) {
                onMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
            }
        }
    }
}
