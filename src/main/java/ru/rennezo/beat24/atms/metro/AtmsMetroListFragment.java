/*
 * Shows a city's metro stations in an expandable list and fills in a station's ATMs when its group
 * is clicked. onCreate works out the city id, from preferences or else from the current user's
 * profile, and builds the callbacks for the per-station ATM loader. onCreateView wires up the
 * search box and the list, creates the adapter and starts the station-list loader, whose result is
 * kept both in metros and in the adapter. A group click starts an ATM load for that station, and
 * clickedMetroPosition ties the later ATM result back to the group that was clicked. Typing in the
 * search box filters the adapter locally, and an ATM's map button switches the host pager to the
 * map page.
 */
package ru.rennezo.beat24.atms.metro;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.atms.AtmActivity;
import ru.rennezo.beat24.atms.AtmsPagerAdapter;
import ru.rennezo.beat24.atms.map.AtmMapFragment;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.Metro;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.ObservableListView;
import ru.rennezo.beat24.utils.SearchViewStyle;

public class AtmsMetroListFragment extends Fragment implements
        SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<AtmsMetroListLoader.AtmMetroLoaderResult>,
        AtmsMetroExpandableAdapter.OnMetroClickListener,
        View.OnClickListener,
        AbsListView.OnScrollListener, ObservableListView.ListViewObserver {

    /**
     * Loader ids: ATM_LIST_METRO loads the station list and ATM_LIST loads one station's ATMs. The
     * two values must differ because both loaders share this fragment's LoaderManager.
     */
    public static final int ATM_LIST_METRO = 1;
    public static final int ATM_LIST = 2;
    private static final String LOG_TAG = AtmsMetroListFragment.class.getSimpleName();
    public ExpandableListView listView;
    AtmsMetroExpandableAdapter metroAdapter;
    public LoaderManager.LoaderCallbacks<AtmsMetroAtmsListLoader.AtmLoaderResult> metroAtmsLoaderCallbacks;
    SearchView searchView;
    String cityId;
    /**
     * Group position of the last clicked station, -1 before any click. The ATM loader writes its
     * result into this group, so it must still name the group whose load was started.
     */
    private int clickedMetroPosition = -1;
    private boolean loadingFromApi = true;
    SharedPreferences sPrefToken;
    /**
     * Station list from the last station load. It is replaced, not merged, on every reload, and
     * onGroupClick checks it for emptiness.
     */
    List<Metro> metros = new ArrayList<>();
    private String searchWord = "";
    private ValueAnimator valueAnimator;
    private RelativeLayout.LayoutParams searchParams;
    private LinearLayout search;
    private LoaderManager.LoaderCallbacks<AtmsMetroListLoader.AtmMetroLoaderResult> callback;


    public static AtmsMetroListFragment newInstance() {
        AtmsMetroListFragment f = new AtmsMetroListFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "userIdToken" preferences keep the city id under "city", and "none" marks it as
        // unset.
        sPrefToken = getActivity().getSharedPreferences(
                "userIdToken", Context.MODE_PRIVATE);
        cityId = sPrefToken.getString("city", "none");
        // no stored city yet: take it from the current user's profile
        if (sPrefToken.getString("city", "none").equals("none")) {
            SharedPreferences.Editor sPrefTokenEditor = sPrefToken.edit();
            JSONObject jObject = null;
            try {
                // The id is read from result.user.CityOfService.Id. If any of those keys is
                // missing, the JSONException is caught and cityId stays "none".
                jObject = new JSONObject(ApiCommands.getCurrentUser());
                sPrefTokenEditor.putString("city", jObject.getJSONObject("result").getJSONObject("user").getJSONObject("CityOfService").getString("Id"));
                sPrefTokenEditor.apply();
                cityId = sPrefToken.getString("city", "none");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        callback = this;


    
        // A separate anonymous callbacks object is needed because the fragment itself already
        // implements LoaderCallbacks for the station-list result type.
        metroAtmsLoaderCallbacks = new LoaderManager.LoaderCallbacks<AtmsMetroAtmsListLoader.AtmLoaderResult>() {
            @Override
            public Loader<AtmsMetroAtmsListLoader.AtmLoaderResult> onCreateLoader(int id, Bundle args) {
                // Any id other than ATM_LIST gets a null loader.
                Loader<AtmsMetroAtmsListLoader.AtmLoaderResult> retLoader = null;
                if (id == ATM_LIST) {
                    retLoader = new AtmsMetroAtmsListLoader(getActivity(), args, getActivity());
                }
                return retLoader;
            }

            @Override
            public void onLoadFinished(Loader<AtmsMetroAtmsListLoader.AtmLoaderResult> loader, AtmsMetroAtmsListLoader.AtmLoaderResult data) {
                // Null results are ignored. The ATMs are attached to the Metro at
                // clickedMetroPosition, then that group is expanded if it is collapsed and
                // selected so it scrolls into view.
                if ((loader.getId() == ATM_LIST) && (data != null)) {
                    ((Metro) metroAdapter.getGroup(clickedMetroPosition)).atms = data.atms;
                    metroAdapter.saveAllMetros(metros);
                    metroAdapter.notifyDataSetChanged();
                    if (!listView.isGroupExpanded(clickedMetroPosition)) {
                        listView.expandGroup(clickedMetroPosition);
                    }
                    listView.setSelection(clickedMetroPosition);
                }
            }

            @Override
            public void onLoaderReset(Loader<AtmsMetroAtmsListLoader.AtmLoaderResult> loader) {

            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_atms_metro, container, false);

        setHasOptionsMenu(true); // enable the menu

        searchView = (SearchView) v.findViewById(R.id.atms_searchView);
        searchView.setOnQueryTextListener(this);


        search = (LinearLayout) v.findViewById(R.id.atms_search_plate);
        searchParams = (RelativeLayout.LayoutParams) search.getLayoutParams();
        search.clearFocus();

        SearchViewStyle.styleSearchView(searchView, getActivity());

        listView = (ExpandableListView) v.findViewById(R.id.metro_expandablelist);
        // Removes the default expand/collapse arrow from the groups.
        listView.setGroupIndicator(null);
        listView.setOnGroupClickListener(
                new ExpandableListView.OnGroupClickListener() {

                    public boolean onGroupClick(ExpandableListView parent, View v,
                                                int groupPosition, long id) {

                        // load the ATMs of the clicked station
                        if (!metros.isEmpty() && !listView.isGroupExpanded(clickedMetroPosition) || clickedMetroPosition != groupPosition) {
                            Bundle searchData = new Bundle();
                            searchData.putInt(AtmsMetroAtmsListLoader.KEY_ID, ((Metro) metroAdapter.getGroup(groupPosition)).id);
                            // The filter comes from the host activity, so this fragment must be
                            // attached to an AtmActivity or the cast throws.
                            searchData.putInt(AtmsMetroAtmsListLoader.KEY_FILTER, ((AtmActivity) getActivity()).getFilter());
                            // Destroying the old loader first means a load still running for an
                            // earlier station no longer delivers into the newly clicked group.
                            if (getLoaderManager().getLoader(ATM_LIST) != null) {
                                getLoaderManager().destroyLoader(ATM_LIST);
                            }
                            getLoaderManager().
                                    restartLoader(ATM_LIST, searchData, metroAtmsLoaderCallbacks);

                        }


                        // Only the previous group is collapsed here. The new group is expanded
                        // later, in the ATM loader's onLoadFinished, once its data has arrived.
                        if (clickedMetroPosition != -1) {
                            if (listView.isGroupExpanded(clickedMetroPosition)) {
                                listView.collapseGroup(clickedMetroPosition);
                            }

                        }
                        clickedMetroPosition = groupPosition;


                        // Returning true consumes the click, so the list's own expand/collapse
                        // toggle never runs.
                        return true;
                    }
                }
        );

        metroAdapter = new AtmsMetroExpandableAdapter(getActivity(), this);
        listView.setAdapter(metroAdapter);

        // Starts the station load as soon as the list and adapter exist. It relies on cityId
        // having been set in onCreate.
        triggerSearch();

        // Applies the regular Roboto typeface across the whole inflated view tree.
        FontManager.getInstance(getActivity()).apply(v, FontManager.TYPEFACE.ROBOTO_REGULAR);

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // when navigating away from page, hide the keyboard
        if (!visible && searchView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears focus from the search plate every time the fragment returns to the foreground.
        search.clearFocus();
    }

    /**
     * Finds the platform SearchView's inner views by resource name through getIdentifier. A name
     * that does not resolve gives an id of 0 and a null view, which is why each view is
     * null-checked. The magnifier icon gets a left margin of -5 dp converted to pixels, for
     * example -10 px at density 2.0, while its other margins are kept.
     */
    private void styleSearchView(SearchView searchView) {
        int search_plate_id = getResources().getIdentifier("android:id/search_plate", null, null);
        int search_text_id = getResources().getIdentifier("android:id/search_src_text", null, null);
        int search_mag_icon_id = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        int search_close_icon_id = getResources().getIdentifier("android:id/search_close_btn", null, null);

        View searchPlate = searchView.findViewById(search_plate_id);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);

        }

        TextView searchText = (TextView) searchView.findViewById(search_text_id);
        if (searchText != null) {
            searchText.setTextColor(Color.DKGRAY);
            searchText.setHintTextColor(Color.DKGRAY);
        }

        ImageView searchIc = (ImageView) searchView.findViewById(search_mag_icon_id);
        if (searchIc != null) {
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams linearParams2 = (LinearLayout.LayoutParams) searchIc.getLayoutParams();
            linearParams.setMargins((int) (-5 * getResources().getDisplayMetrics().density), linearParams2.topMargin, linearParams2.rightMargin, linearParams2.bottomMargin);
            searchIc.setLayoutParams(linearParams);
            searchIc.setImageResource(android.R.drawable.ic_search_category_default);
        }
        searchView.findViewById(search_close_icon_id);

    }

    /**
     * Hooks required by the implemented listener interfaces; each of them does nothing here.
     */
    @Override
    public void onScroll(float scrollPosition) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    public void onClick(View v) {

    }

    @Override
    public void onAtmClick(AtmsMetroExpandableAdapter.ViewHolder holder, View view) {
        // The map button is told apart from the rest of the row by comparing view ids. Its click
        // moves the pager to the MAP page and asks the map fragment held by the pager adapter to
        // focus on this ATM's coordinates.
        if (view.getId() == holder.showOnMapButton.getId()) {
            LOG.i("atm","find");
            ((AtmActivity)getActivity()).pager.setCurrentItem(AtmsPagerAdapter.MAP);
            ((AtmMapFragment)((AtmActivity)getActivity()).adapter.getItem(AtmsPagerAdapter.MAP)).focusMarker(new LatLng(holder.atm.latitude, holder.atm.longitude));
        } else  // child view clicked
        {
            // toggle between showing and hiding the extra row
            if (holder.showOnMap.getVisibility() == View.GONE) {
                holder.showOnMap.setVisibility(View.VISIBLE);
            } else {
                holder.showOnMap.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Loader<AtmsMetroListLoader.AtmMetroLoaderResult> onCreateLoader(int id, Bundle searchData) {
        // Only ATM_LIST_METRO produces a loader; any other id returns null.
        AtmsMetroListLoader retLoader = null;

        switch (id) {
            case ATM_LIST_METRO:
                loadingFromApi = true;

                retLoader = new AtmsMetroListLoader(getActivity(), searchData, getActivity());
                break;
            default:
                break;
        }

        return retLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, AtmsMetroListLoader.AtmMetroLoaderResult data) {
        int loaderId = loader.getId();

        switch (loaderId) {
            case ATM_LIST_METRO:

                // The fragment's list and the adapter both get the new list. Because Gson builds
                // fresh Metro objects, ATMs attached to stations by earlier group clicks are
                // dropped on a reload.
                metros = data.metros;
                metroAdapter.setMetros(data.metros);
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Builds the loader arguments from cityId and replaces any existing station loader with a
     * fresh one, so no cached result is redelivered and a new API request is made.
     */
    private void triggerSearch() {
        EMP.d(LOG_TAG, "triggerSearch()");
        Bundle searchData = new Bundle();
        searchData.putString(AtmsMetroListLoader.KEY_CITY_ID, cityId);
        if (getLoaderManager().getLoader(ATM_LIST_METRO) != null) {
            getLoaderManager().destroyLoader(ATM_LIST_METRO);
        }
        getLoaderManager().
                restartLoader(ATM_LIST_METRO, searchData, this);


    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering is done locally in the adapter, so no new load is started.
        searchWord = newText;
        metroAdapter.filter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView's default behaviour.
        return false;
    }

    /**
     * Reloads the station list for the same city by starting a fresh station load.
     */
    public void onFilterChanged(){
        triggerSearch();
    }
}
