/*
 * Shows a searchable list of ATMs that reloads whenever the query, the activity's filter or the
 * device location changes. Every trigger funnels into triggerSearch, which packs location, query
 * and filter into a Bundle and restarts the single loader with id ATM_LIST; onLoadFinished then
 * pushes the result into AtmsListAdapter. Location is seeded from the last known fix at creation
 * and then kept current by updates from three providers. Typing is debounced through
 * searchHandler, so only queries longer than two characters reach the loader, after a pause.
 * Tapping a row's map button switches the activity's pager to the map page and centres the map on
 * that ATM.
 */
package ru.rennezo.beat24.atms.distance;

import android.animation.ValueAnimator;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.atms.AtmActivity;
import ru.rennezo.beat24.atms.AtmsPagerAdapter;
import ru.rennezo.beat24.atms.map.AtmMapFragment;
import ru.rennezo.beat24.atms.map.MyLocationManager;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.ObservableListView;
import ru.rennezo.beat24.utils.SearchViewStyle;

public class AtmsListFragment extends Fragment implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<AtmsListLoader.AtmLoaderResult>,
        AtmsListAdapter.OnAtmClickListener, View.OnClickListener,
        AbsListView.OnScrollListener, ObservableListView.ListViewObserver,
        LocationListener {

    private static final String LOG_TAG = AtmsListFragment.class.getSimpleName();
    private LoaderManager.LoaderCallbacks<AtmsListLoader.AtmLoaderResult> callback;
    private ArrayList<String> sortType = new ArrayList<String>();
    private ArrayList<String> sortTypeWithoutGPS = new ArrayList<String>();
    private int pageNumber = 0;
    private boolean hasMore = false;
    private ValueAnimator valueAnimator;
    public static final int ATM_LIST = 0;
    private boolean loadingFromApi = true;
    /**
     * Set when a location provider becomes enabled and cleared when one is disabled; while set,
     * onResume reloads the list.
     */
    private boolean needUpdate = false;
    MyLocationManager locationManagerCheck;
    /**
     * Latest fix, or null if none is known yet; while it is null, triggerSearch leaves the
     * coordinates out of the loader bundle.
     */
    public Location location;
    LocationManager locationManager;
    private LinearLayout search;
    private RelativeLayout.LayoutParams searchParams;
    SearchView searchView;
    private boolean update = true;
    /**
     * Current query text, read by the debounce runnable, by triggerSearch callers and by
     * onLoadFinished; it starts empty, so the first load is unfiltered.
     */
    private String searchWord = "";
    final Handler searchHandler = new Handler();
    /**
     * Reads the field when it runs, so it searches whatever text is current once the 500 ms delay
     * ends, and only if that text is longer than two characters.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(searchWord) && searchWord.length() > 2) {
                triggerSearch(searchWord);
            }
        }
    };
    private AtmsListAdapter atmsAdapter;

    public static AtmsListFragment newInstance() {
        AtmsListFragment fragment = new AtmsListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AtmsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = this;
        // MyLocationManager reports whether location services are usable and which provider the
        // last fix is read from.
        locationManagerCheck = new MyLocationManager(getActivity(), this);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Registers this fragment with the GPS, network and passive providers, each at most every
        // 60000 ms and after 1000 m of movement; onDestroy removes all three registrations.
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 60000, 1000, this);
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 60000, 1000, this);
        locationManager.requestLocationUpdates(
                LocationManager.PASSIVE_PROVIDER, 60000, 1000, this);
        if (locationManagerCheck.isLocationServiceAvailable()) {
            // Provider type 1 seeds the fix from the network provider and type 2 from GPS; any
            // other value leaves location null until onLocationChanged runs.
            if (locationManagerCheck.getProviderType() == 1)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            else if (locationManagerCheck.getProviderType() == 2)
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else {
            locationManagerCheck.createLocationServiceError(getActivity());
        }
        // The adapter is created once per fragment instance, so each list view built in
        // onCreateView is attached to the same adapter.
        atmsAdapter = new AtmsListAdapter(this);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_atms, container, false);
        setHasOptionsMenu(true);
        searchView = (SearchView) view.findViewById(R.id.atms_searchView);
        searchView.setOnQueryTextListener(this);
        search = (LinearLayout) view.findViewById(R.id.atms_search_plate);
        searchParams = (RelativeLayout.LayoutParams) search.getLayoutParams();
        search.clearFocus();
        SearchViewStyle.styleSearchView(searchView, getActivity());
        ObservableListView listView = (ObservableListView) view.findViewById(R.id.atms_list);
        listView.setTextFilterEnabled(true);
        listView.setOnScrollListener(this);
        listView.setAdapter(atmsAdapter);
        listView.setObserver(this);
        // Starts the first load with the text kept in searchWord, so a recreated view reloads with
        // the same query.
        triggerSearch(searchWord);
        FontManager.getInstance(getActivity()).apply(view, FontManager.TYPEFACE.ROBOTO_REGULAR);
        return view;
    }


    @Override
    public void onScroll(float offset) {
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            if (searchView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        search.clearFocus();
        if (needUpdate) {
            triggerSearch(searchWord);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping location updates and dropping any pending debounced search keeps callbacks from
        // reaching triggerSearch after the fragment is destroyed.
        locationManager.removeUpdates(this);
        searchHandler.removeCallbacks(searchRunnable);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onAtmClick(AtmsListAdapter.ViewHolder holder, View v) {
        // The row's map button switches the pager to the map page and asks the map fragment to
        // focus on the ATM's coordinates; any other click in the row toggles the showOnMap panel,
        // e.g. GONE becomes VISIBLE and VISIBLE becomes GONE.
        if (v.getId() == holder.showOnMapButton.getId()) {
            LOG.i("atm", "find");
            ((AtmActivity) getActivity()).pager.setCurrentItem(AtmsPagerAdapter.MAP);
            ((AtmMapFragment) ((AtmActivity) getActivity()).adapter.getItem(AtmsPagerAdapter.MAP)).focusMarker(new LatLng(holder.atm.latitude, holder.atm.longitude));
        } else {
            if (holder.showOnMap.getVisibility() == View.GONE) {
                holder.showOnMap.setVisibility(View.VISIBLE);
            } else {
                holder.showOnMap.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public Loader<AtmsListLoader.AtmLoaderResult> onCreateLoader(int id, Bundle bundle) {
        // Only ATM_LIST is handled, and any other id returns null; the adapter footer is shown
        // while the load runs.
        Loader loader = null;
        switch (id) {
            case ATM_LIST:
                atmsAdapter.showFooter();
                loadingFromApi = true;
                loader = new AtmsListLoader(getActivity(), bundle, getActivity());
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<AtmsListLoader.AtmLoaderResult> loader, AtmsListLoader.AtmLoaderResult data) {
        switch (loader.getId()) {
            case ATM_LIST:
                // A null result clears the adapter's list.
                atmsAdapter.setAtms(data != null ? data.atms : null);
                // A query longer than two characters is passed to the adapter and the footer is
                // hidden; a shorter query resets the adapter's search word to empty.
                if (!TextUtils.isEmpty(searchWord) && searchWord.length() > 2) {
                    atmsAdapter.setSearchWord(searchWord);
                    search.clearFocus();
                    atmsAdapter.hideFooter();
                } else {
                    atmsAdapter.setSearchWord("");
                    if (!loadingFromApi) {
                        if (atmsAdapter.getCount() == 0) {
                        } else {
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<AtmsListLoader.AtmLoaderResult> loader) {
        switch (loader.getId()) {
            case ATM_LIST:
                // The loader's data is no longer valid, so the adapter drops its list.
                atmsAdapter.setAtms(null);
                break;
        }
    }

    /**
     * Builds the loader arguments: coordinates only when a fix is known, the query, and the
     * activity's filter only while the fragment is attached.
     */
    private void triggerSearch(String searchWord) {
        EMP.d(LOG_TAG, "triggerSearch()");
        Bundle data = new Bundle();
        if (location != null) {
            data.putDouble(AtmsListLoader.KEY_LAT, location.getLatitude());
            data.putDouble(AtmsListLoader.KEY_LONG, location.getLongitude());
        }
        data.putString(AtmsListLoader.KEY_SEARCH, searchWord);
        if (isAdded()) {
            data.putInt(AtmsListLoader.KEY_FILTER, ((AtmActivity) getActivity()).getFilter());
        }
        // Destroying any existing loader before restartLoader makes each call start a fresh load
        // instead of reusing a cached result.
        if (getLoaderManager().getLoader(ATM_LIST) != null) {
            getLoaderManager().destroyLoader(ATM_LIST);
        }
        getLoaderManager().restartLoader(ATM_LIST, data, this);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change cancels the pending search. An empty query reloads at once, one or two
        // characters do nothing, and three or more schedule searchRunnable 500 ms later, so typing
        // "abcd" quickly yields one search for "abcd".
        searchHandler.removeCallbacks(searchRunnable);

        this.searchWord = newText;
        if (TextUtils.isEmpty(searchWord)) {
            triggerSearch(searchWord);
        } else if (searchWord.length() == 1) {

        } else if (newText.length() > 2) {
            searchHandler.postDelayed(searchRunnable, 500);
        }


        return true;
    }

    /**
     * Reloads with the current query; triggerSearch reads the new filter from the activity.
     */
    public void onFilterChanged() {
        triggerSearch(searchWord);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each provider update replaces the fix and reloads, so the results follow the new
        // position.
        this.location = location;
        triggerSearch(searchWord);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        LOG.i("onStatusChanged", "");
    }

    @Override
    public void onProviderEnabled(String s) {
        // Reloads only while attached to an activity; needUpdate is set either way, so onResume
        // reloads later.
        if (getActivity() != null) {
            triggerSearch(searchWord);
        }
        needUpdate = true;
    }

    @Override
    public void onProviderDisabled(String s) {
        needUpdate = false;
    }

}
