/*
 * Shows ATMs on a Google map and loads them for the visible area. When the map is ready the camera
 * goes to the device fix or the stored city, and a camera listener debounced by 500 ms restarts
 * the ATM_MAP loader with the visible bounds and the activity's filter at zoom 14 or more.
 * onLoadFinished draws one marker per ATM group and stores the group as JSON in the snippet, which
 * a marker tap decodes into the info panel. A fused location client, connected between onResume
 * and onPause, keeps myCurrentLocation for the first camera move and the panel's distance.
 */
package ru.rennezo.beat24.atms.map;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.atms.AtmActivity;
import ru.rennezo.beat24.atms.distance.AtmsListAdapter;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.Atm;

public class AtmMapFragment extends Fragment implements OnMapReadyCallback, LocationListener, LoaderManager.LoaderCallbacks<AtmsMapLoader.AtmLoaderResult>,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GestureDetectorCompat mDetector;
    SharedPreferences sPrefToken;
    private GoogleApiClient googleApiClient;
    /**
     * Marker currently drawn with the focused icon; it is reset to the plain icon and cleared when
     * another marker or the map is tapped.
     */
    Marker selectedMarker = null;

    /**
     * Groups of ATMs, each list being the ATMs drawn under one marker.
     */
    private ArrayList<List<Atm>> atmArrayList = new ArrayList<>();
    /**
     * Handler() without arguments binds to the looper of the thread that creates the fragment;
     * debounced searches are posted to it.
     */
    private Handler handler = new Handler();

    /**
     * Latest device fix. It starts at 0,0 and is replaced by getLastLocation, which may return
     * null, and by location updates; several checks treat a zero latitude as no fix.
     */
    public Location myCurrentLocation = new Location("");
    /**
     * Camera target when the last load finished; a new search is made only once the camera settles
     * more than 100 m from it. Because it starts at 0,0, the first settle at zoom 14 or more
     * searches.
     */
    private Location myLoadedPosition = new Location("");

    /**
     * Loader id, the only one onCreateLoader and onLoadFinished handle.
     */
    public static final int ATM_MAP = 1;
    ImageView loader;
    RelativeLayout infoMarker;

    TextView streetName;
    TextView metroName;
    TextView workTime;
    TextView navigate;
    TextView range;
    LinearLayout atmsListContainer;

    /**
     * True until the first usable fix has moved the camera, so later fixes do not pull the camera
     * away from where the user has panned.
     */
    private boolean zoomToMe = true;
    SupportMapFragment mapFragment;
    GoogleMap map;
    OnMapReadyCallback mapReadyCallback;

    /**
     * Pending debounced search, kept so the next camera move can cancel it.
     */
    Runnable runnable;

    TextView bankName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment itself receives the getMapAsync callback through this field.
        mapReadyCallback = this;
        //TODO: обработать то что не дали доступа в геолокации
        myCurrentLocation.setLatitude(0);
        myCurrentLocation.setLatitude(0);
        // Client for the fused location provider; onResume connects it, onConnected starts updates
        // and onPause disconnects it.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // The city id is fetched from the current-user API only while none is stored, read from
        // result.user.CityOfService.Id; on a JSON error nothing is stored, so the next onCreate
        // tries again.
        sPrefToken = getActivity().getSharedPreferences("userIdToken", Context.MODE_PRIVATE);
        if (sPrefToken.getString("city", "none").equals("none")) {
            SharedPreferences.Editor sPrefTokenEditor = sPrefToken.edit();
            try {
                JSONObject jsonObject = new JSONObject(ApiCommands.getCurrentUser());
                sPrefTokenEditor.putString("city", jsonObject.getJSONObject("result").getJSONObject("user").getJSONObject("CityOfService").getString("Id"));
                sPrefTokenEditor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_atm_map, container, false);
        loader = (ImageView) view.findViewById(R.id.imageViewLoader);
        // The loader image's frame animation runs until onLoadFinished hides the image.
        AnimationDrawable frameAnimation =
                (AnimationDrawable) loader.getBackground();
        frameAnimation.start();

        infoMarker = (RelativeLayout) view.findViewById(R.id.info);
        streetName = (TextView) infoMarker.findViewById(R.id.textView20);
        metroName = (TextView) infoMarker.findViewById(R.id.textView18);
        workTime = (TextView) infoMarker.findViewById(R.id.textView23);
        navigate = (TextView) infoMarker.findViewById(R.id.textView26);
        range = (TextView) infoMarker.findViewById(R.id.textView21);
        atmsListContainer = (LinearLayout) infoMarker.findViewById(R.id.atm_list_container);

        // Opens turn-by-turn navigation to the first ATM of the selected marker's group, decoded
        // from its snippet; if no installed app handles the intent, a toast asks the user to
        // install one.
        navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Atm> navAtms = new Gson().fromJson(selectedMarker.getSnippet(), new TypeToken<List<Atm>>() {
                }.getType());

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" +
                        String.valueOf(navAtms.get(0).latitude) + "," +
                        String.valueOf(navAtms.get(0).longitude)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                    try {
                        intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:q=" +  String.valueOf(navAtms.get(0).latitude) + "," +
                                        String.valueOf(navAtms.get(0).longitude)));
                        startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException unused2) {
                        Toast.makeText(getActivity(), "Пожалуйста, установите приложение, поддерживающее навигацию", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Even with a null listener this makes the panel clickable, so taps on it are consumed
        // rather than reaching the map below.
        infoMarker.setOnClickListener(null);


        // Without Play Services an error dialog is shown and the map is never requested, so map
        // stays null; triggerSearch and onFilterChanged check for that.
        if (checkGooglePlayServices()) {
            mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(mapReadyCallback);
        }

        return view;
    }

    @Override
    public void onMapReady(GoogleMap map) {

        // Kept for setItems, the loader callbacks, focusMarker and onLocationChanged.
        this.map = map;
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setMyLocationEnabled(true);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        moveCameraToMyCity(map);


        setUpClusterer(map);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates are removed while the client is still connected, because stopLocationUpdates
        // does nothing once it is disconnected.
        stopLocationUpdates();
        googleApiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location updates start only after the connection completes, in onConnected.
        googleApiClient.connect();
    }

    private void setUpClusterer(final GoogleMap map) {
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {


                // Cancelling the previous runnable means only the last camera move within 500 ms
                // leads to a search.
                if (runnable != null) {
                    handler.removeCallbacks(runnable);
                }
                // Debounce: search only after the camera has been still for a moment
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The camera target is kept apart from myCurrentLocation, the device
                        // position the marker panel measures its distance from.
                        Location cameraTarget = new Location("");
                        // With no fix the target stays at 0,0, but then the else branch is taken
                        // and the distance is not used.
                        if (myCurrentLocation != null && map.getCameraPosition().target != null) {
                            cameraTarget.setLatitude(map.getCameraPosition().target.latitude);
                            cameraTarget.setLongitude(map.getCameraPosition().target.longitude);
                        }

                        if (myCurrentLocation != null) {
                            // Example: at zoom 15 a camera that settles 80 m from the last loaded
                            // target does nothing, while one 150 m away restarts the loader with
                            // the visible bounds.
                            if (map.getCameraPosition().zoom >= 14) {
                                if (myLoadedPosition.distanceTo(cameraTarget) > 100) {
                                    LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                                    // The runnable can fire after the fragment is detached, when
                                    // getActivity returns null; the search is then dropped.
                                    if (getActivity() != null) {
                                        triggerSearch(bounds.northeast.longitude, bounds.southwest.longitude, bounds.northeast.latitude,
                                                bounds.southwest.latitude, ((AtmActivity) getActivity()).getFilter());
                                    }
                                }
                            }
                        } else {
                            // Without a device fix every settle at zoom 14 or more searches,
                            // whatever the distance.
                            if (map.getCameraPosition().zoom >= 14) {
                                LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                                if (getActivity() != null) {
                                    triggerSearch(bounds.northeast.longitude, bounds.southwest.longitude, bounds.northeast.latitude,
                                            bounds.southwest.latitude, ((AtmActivity) getActivity()).getFilter());
                                }
                            }
                        }
                    }
                };
                handler.postDelayed(runnable, 500);
            }
        });


        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Only a visible selected marker gets the plain icon back; setIcon errors are
                // printed, not rethrown.
                if (selectedMarker != null && selectedMarker.isVisible()) {
                    try {
                        selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    selectedMarker = null;
                }

                // The panel is hidden even when nothing was selected.
                infoMarker.setVisibility(View.GONE);
            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // The panel is shown for any tapped marker; its rows are rebuilt from scratch
                // below.
                infoMarker.setVisibility(View.VISIBLE);

                atmsListContainer.removeAllViews();

                // The previously selected marker returns to the plain icon before the tapped one
                // is focused; this check looks at the tapped marker's visibility.
                if (selectedMarker != null && marker.isVisible()) {
                    try {
                        selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    selectedMarker = null;
                }


                if (marker.isVisible()) {
                    selectedMarker = marker;
                    // The snippet holds the marker's ATM group as JSON, written by setItems; the
                    // first ATM supplies the metro and address.
                    List<Atm> atms = new Gson().fromJson(selectedMarker.getSnippet(), new TypeToken<List<Atm>>() {
                    }.getType());
                    try {
                        selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_focused));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    metroName.setText(atms.get(0).metro);
                    streetName.setText(atms.get(0).address);
                    // The metro line is hidden when the first ATM has no metro name.
                    if (TextUtils.isEmpty(atms.get(0).metro)) {
                        metroName.setVisibility(View.GONE);
                    } else {
                        metroName.setVisibility(View.VISIBLE);
                    }
                    // Distance is shown only with a fix whose latitude is non-zero; it is the
                    // straight-line distance in metres from the device to the marker, rounded, so
                    // 1234.6 m shows as 1235 м.
                    if (myCurrentLocation != null && myCurrentLocation.getLatitude() != 0) {
                        Location my = new Location("");
                        my.setLatitude(myCurrentLocation.getLatitude());
                        my.setLongitude(myCurrentLocation.getLongitude());
                        Location atmLocation = new Location("");
                        atmLocation.setLatitude(marker.getPosition().latitude);
                        atmLocation.setLongitude(marker.getPosition().longitude);
                        range.setText(Math.round(my.distanceTo(atmLocation)) + " м");
                    }
                    // One row per ATM in the group, inflated from the list-item layout and filled
                    // by the distance list's view holder.
                    for (int i = 0; i < atms.size(); i++) {
                        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_atms_listiew_list_item, infoMarker, false);
                        AtmsListAdapter.ViewHolder viewHolder = new AtmsListAdapter.ViewHolder(view, null);
                        viewHolder.fill(atms.get(i), "");
                        atmsListContainer.addView(view);
                    }

                }
                // Returning false lets the map also run its default marker-tap behaviour.
                return false;
            }
        });

        setItems(atmArrayList);
        LOG.d(this, "size atm: " + atmArrayList.size());
    }

    /**
     * Adds one marker per group at the first ATM's position with the plain icon and the group
     * serialised as JSON in the snippet, which the click listeners decode again; each group must
     * hold at least one ATM.
     */
    private void setItems(ArrayList<List<Atm>> atms) {
        // The map is cleared first, so a load replaces what is shown instead of adding to it.
        map.clear();
        atmArrayList.clear();
        for (int i = 0; i < atms.size(); i++) {
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(atms.get(i).get(0).latitude, atms.get(i).get(0).longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
                    .snippet(new Gson().toJson(atms.get(i))));

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public Loader<AtmsMapLoader.AtmLoaderResult> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case ATM_MAP:
                return new AtmsMapLoader(getActivity(), args, getActivity());
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<AtmsMapLoader.AtmLoaderResult> finishedLoader, AtmsMapLoader.AtmLoaderResult data) {
        // Hides the loading animation, draws the loaded groups and records the camera target that
        // the camera listener measures its 100 m against.
        switch (finishedLoader.getId()) {
            case ATM_MAP:
                loader.setVisibility(View.GONE);
                setItems(new ArrayList<>(data.atms));
                myLoadedPosition.setLatitude(map.getCameraPosition().target.latitude);
                myLoadedPosition.setLongitude(map.getCameraPosition().target.longitude);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<AtmsMapLoader.AtmLoaderResult> loader) {

    }

    /**
     * Jumps to the point, then animates the zoom to 19; that is above 14, so once the camera
     * settles the debounced listener may load ATMs around it.
     */
    public void focusMarker(LatLng latLng) {
        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        map.animateCamera(CameraUpdateFactory.zoomTo(19.0f));
    }

    /**
     * Bounds and filter go into the loader's argument bundle. Nothing happens before the map is
     * ready or below zoom 14, which also covers calls from onFilterChanged that skip the camera
     * listener's zoom check.
     */
    private void triggerSearch(double east, double west, double north, double south, int filter) {
        if (map != null && map.getCameraPosition().zoom >= 14) {
            Bundle bundle = new Bundle();
            bundle.putDouble("east", east);
            bundle.putDouble("west", west);
            bundle.putDouble("north", north);
            bundle.putDouble("south", south);
            bundle.putInt(AtmsMapLoader.KEY_FILTER, filter);
            // The old loader is destroyed first so that its pending result is not
            // delivered after the restart.
            Loader<AtmsMapLoader.AtmLoaderResult> loader = getLoaderManager().getLoader(ATM_MAP);
            if (loader != null) {
                getLoaderManager().destroyLoader(ATM_MAP);
            }
            getLoaderManager().restartLoader(ATM_MAP, bundle, this);
        }
    }

    /**
     * Called when the activity's filter changes: removes all markers at once, then searches the
     * current visible area with the new filter, provided the zoom is 14 or more.
     */
    public void onFilterChanged() {
        if (map != null) {
            map.clear();
            atmArrayList.clear();
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            if (getActivity() != null) {
                triggerSearch(bounds.northeast.longitude, bounds.southwest.longitude, bounds.northeast.latitude,
                        bounds.southwest.latitude, ((AtmActivity) getActivity()).getFilter());
            }
        }
    }

    /**
     * With a fix whose latitude and longitude are both non-zero the camera centres on it at zoom
     * 14; otherwise it goes to the centre listed for the stored city id at zoom 10. An id not
     * listed, including the default none, leaves the target unchanged while the zoom still
     * animates to 10, and at zoom 10 the camera listener does not search.
     */
    public void moveCameraToMyCity(GoogleMap googleMap) {
        if (googleMap != null) {

            float valueZoom = 14;
            if (myCurrentLocation != null && myCurrentLocation.getLongitude() != 0 && myCurrentLocation.getLatitude() != 0) {
                googleMap.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(myCurrentLocation.getLatitude(), myCurrentLocation.getLongitude()), valueZoom));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(valueZoom));
            } else {
                valueZoom = 10.0f;
                switch (sPrefToken.getString("city", "none")) {
                    case "f27b4452-0f6f-e411-80b7-002590c87de3":
                        //moscow
                        googleMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(new LatLng(55.754513, 37.620266), valueZoom));
                        break;
                    case "c7f56411-e7c3-e411-80bd-002590c51b77":
                        //kazan
                        googleMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(new LatLng(55.789566, 49.134586), valueZoom));
                        break;
                    case "095c9594-0f6f-e411-80b7-002590c87de3":
                        //novosib
                        googleMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(new LatLng(55.010677, 82.932170), valueZoom));
                        break;
                    case "eec7ea06-e7c3-e411-80bd-002590c51b77":
                        //spb
                        googleMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(new LatLng(59.933096, 30.334777), valueZoom));
                        break;
                }

                googleMap.animateCamera(CameraUpdateFactory.zoomTo(valueZoom));
            }
        }

    }


    /**
     * Returns true when Play Services can be used; otherwise logs the error text, shows the
     * library's error dialog with request code 1 and returns false.
     */
    private boolean checkGooglePlayServices() {
        int checkGooglePlayServices = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getActivity());
        if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
            /*
            * google play services is missing or update is required
            *  return code could be
            * SUCCESS,
            * SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED,
            * SERVICE_DISABLED, SERVICE_INVALID.
            */
            Log.e("MainActivity", GooglePlayServicesUtil.getErrorString(checkGooglePlayServices));

            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(checkGooglePlayServices,
                    getActivity(), 1);
            dialog.show();
            return false;
        } else {
            Log.i("MainActivity", GooglePlayServicesUtil.getErrorString(checkGooglePlayServices));
            return true;
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation can return null when no fix is known; several methods check
        // myCurrentLocation for null because of this.
        myCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Asks for updates about every 10 s, at most every 5 s, with balanced power accuracy; nothing
     * is requested unless the client is connected.
     */
    protected void startLocationUpdates() {
        if (googleApiClient.isConnected()) {
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(10000);
            mLocationRequest.setFastestInterval(5000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Does nothing once the client is disconnected.
     */
    protected void stopLocationUpdates() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        myCurrentLocation = location;

        // A zero latitude is treated as no usable fix.
        if (myCurrentLocation.getLatitude() != 0) {
            // Only the first usable fix moves the camera; the flag is cleared right after.
            if (zoomToMe) {
                moveCameraToMyCity(map);
                zoomToMe = false;
            }
        }
    }
}
