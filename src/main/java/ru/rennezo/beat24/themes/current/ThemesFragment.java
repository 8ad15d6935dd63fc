/*
 * Shows the user's open themes, filled first from the local database and then page by page from
 * the server, with a search box whose panel slides out of view as the list scrolls. Two loader ids
 * drive it. The SOURCE_API id fetches a page, which the loader stores in the database, and its
 * completion reloads the SOURCE_DATABASE id, whose result is what the adapter displays. A search
 * reuses the SOURCE_DATABASE id with an API source, so search hits arrive through the same
 * callback branch as cached themes. The fields searchWord, hasMore and loadingFromApi carry state
 * between the text listener, the scroll listeners and the loader callbacks.
 */
package ru.rennezo.beat24.themes.current;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.chat.ChatActivity;
import ru.rennezo.beat24.core.CoreFragment;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.objects.Theme;
import ru.rennezo.beat24.themes.ThemesListCursorAdapter;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.ObservableListView;
import ru.rennezo.beat24.utils.SearchViewStyle;

public class ThemesFragment extends CoreFragment implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<ThemesLoader.ThemesLoaderResult>,
        ThemesListCursorAdapter.OnThemeClickListener, View.OnClickListener,
        AbsListView.OnScrollListener, ObservableListView.ListViewObserver {
    private static final String LOG_TAG = ThemesFragment.class.getSimpleName();

    private ThemesListCursorAdapter themesAdapter;
    private LinearLayout search;
    /**
     * The search panel's own layout params, changed in place and set back on the panel so that its
     * top margin moves it; the margin stays between minus the panel's measured height (fully
     * hidden) and 0 (fully shown).
     */
    private RelativeLayout.LayoutParams searchParams;
    private View emptyThemes;
    private View footerSearch;
    /**
     * Animation that brings the panel back to margin 0; onScroll cancels it while it runs so that
     * the user's scroll takes over.
     */
    private ValueAnimator valueAnimator;
    private SearchView.OnQueryTextListener listener;
    /**
     * Latest query text; three or more characters mean a search is shown, and shorter text shows
     * the cached list.
     */
    private String searchWord;
    /**
     * Last page requested from the server; triggerCacheFiller increments it before use, so the
     * first request asks for page 1.
     */
    private int pageNumber = 0;
    /**
     * Set from each page result and cleared as soon as the next page is requested, so reaching the
     * end of the list starts only one request per page.
     */
    private boolean hasMore = false;
    /**
     * True while a page request is running; it keeps the empty-list view hidden until the server
     * has answered at least once.
     */
    private boolean loadingFromApi = true;

    public static ThemesFragment newInstance() {
        ThemesFragment fragment = new ThemesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance rather than once per view, with this fragment as its
        // theme click listener.
        themesAdapter = new ThemesListCursorAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_themes, container, false);
        setHasOptionsMenu(true);
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle("Чат с банком");
        }
        SearchView searchView = (SearchView) view.findViewById(R.id.themes_searchView);
        searchView.setOnQueryTextListener(this);
        search = (LinearLayout) view.findViewById(R.id.themes_search_plate);
        // Kept as the same object so that onScroll and the animator can move the panel by editing
        // its topMargin.
        searchParams = (RelativeLayout.LayoutParams) (search.getLayoutParams());
        search.clearFocus();
        SearchViewStyle.styleSearchView(searchView, getActivity());


        footerSearch = view.findViewById(R.id.not_found);
        footerSearch.setVisibility(View.GONE);
        emptyThemes = view.findViewById(R.id.themes_empty);
        emptyThemes.setVisibility(View.GONE);

        ObservableListView listView = (ObservableListView) view.findViewById(R.id.themes_list);
        listView.setTextFilterEnabled(true);
        listView.setOnScrollListener(this);
        listView.setAdapter(themesAdapter);
        listView.setObserver(this);

        // The cache load shows whatever is already stored, while the page fetch requests the next
        // page and reloads the cache when it finishes.
        triggerLoadFromCache();
        triggerCacheFiller();

        FontManager.getInstance(getActivity()).apply(view, FontManager.TYPEFACE.ROBOTO_REGULAR);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        search.clearFocus();
    }

    /**
     * Looks up the framework's search plate, text, magnifier and close views by resource name,
     * then recolours them or swaps their icons; any lookup can find no view, so each result is
     * null-checked. The magnifier gets a left margin of minus 5dp in pixels, e.g. -10 at a density
     * of 2, and keeps its other margins.
     */
    private void styleSearchView(SearchView searchView) {
        int searchPlateId = getResources().getIdentifier("android:id/search_plate", null, null);
        int searchTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
        int searchMagId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        int searchCloseId = getResources().getIdentifier("android:id/search_close_btn", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            // Search plate
            searchPlate.setBackgroundColor(Color.TRANSPARENT);

        }
        TextView searchText = (TextView) searchView.findViewById(searchTextId);
        if (searchText != null) {
            // Search text
            searchText.setTextColor(Color.WHITE);
            searchText.setHintTextColor(Color.WHITE);
        }

        ImageView searchMag = (ImageView) searchView.findViewById(searchMagId);
        if (searchMag != null) {
            // Search icon
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.FILL_PARENT
            );
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) searchMag.getLayoutParams();

            llp.setMargins(
                    (int) (-5 * getResources().getDisplayMetrics().density),
                    lp.topMargin,
                    lp.rightMargin,
                    lp.bottomMargin
            );
            searchMag.setLayoutParams(llp);
            searchMag.setImageResource(R.drawable.ic_action_search);
        }

        View searchCancel = searchView.findViewById(searchCloseId);
        if (searchCancel != null) {
            // Search X
            ((ImageView) searchView.findViewById(searchCloseId)).setImageResource(R.drawable.ic_action_cancel);
        }
    }

    private void resetSearchPanelPosition() {
        // Animates topMargin from its current value to 0 over 150 ms, e.g. from -120 back to 0,
        // bringing a hidden panel fully into view; it runs each time a database result arrives.
        valueAnimator = ValueAnimator.ofInt(searchParams.topMargin, 0);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                searchParams.topMargin = (Integer) animation.getAnimatedValue();
                search.setLayoutParams(searchParams);
                valueAnimator = null;
            }
        });
        valueAnimator.setDuration(150);
        valueAnimator.start();
    }

    /**
     * Moves the panel with the list's vertical movement: a negative deltaY pushes it up until it
     * is fully hidden, and a positive one pulls it down until the margin is 0. Because topMargin
     * is an int, += truncates the float, e.g. margin 0 with deltaY -12.7 gives -12.
     */
    @Override
    public void onScroll(float deltaY) {
        // A running reset animation is stopped so that it does not fight the scroll.
        if (valueAnimator != null)
            if (valueAnimator.isRunning()) {
                valueAnimator.cancel();
                valueAnimator = null;
            }
        if (deltaY != 0) {
            if (deltaY < 0 &&
                    searchParams.topMargin > -search.getMeasuredHeight()) {
                searchParams.topMargin += deltaY;
            } else if (deltaY > 0 && searchParams.topMargin < 0) {
                searchParams.topMargin += deltaY;
            }

            // The clamp comes after the step because one large delta can overshoot: with a panel
            // 120 px tall, margin -100 and deltaY -30 give -130, which is set back to -120.
            if (searchParams.topMargin < -search.getMeasuredHeight()) {
                searchParams.topMargin = -search.getMeasuredHeight();
            } else if (searchParams.topMargin > 0) {
                searchParams.topMargin = 0;
            }
            search.setLayoutParams(searchParams);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Loads the next page once the last row is visible, but only when the server reported more,
     * the list is not empty and no search is active. Clearing hasMore at once stops repeated
     * scroll callbacks from sending the same request again before its result arrives.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (hasMore && (themesAdapter.getCount() > 0))
            if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (TextUtils.isEmpty(searchWord))) {
                triggerCacheFiller();
                hasMore = false;
            }
    }

    /**
     * Records the open in both analytics channels, then opens the chat for the clicked theme,
     * passing both its server id and its local id, with a slide transition.
     */
    @Override
    public void onThemeClick(ThemesListCursorAdapter.ViewHolder holder) {
        trackEvent(Events.CHAT_OPEN_THEME);
        MainApplication.mixpanel.track("переход в переписку // «Задачи и вопросы»", null);
        Theme theme = holder.theme;
        EMP.d(this, "onThemeClick(" + theme.toString() + ");");

        startActivity(new Intent(getActivity(), ChatActivity.class).
                putExtra("Id", theme.id).
                putExtra("localID", theme.localID));
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * The loader's behaviour comes from the source stored in the bundle, not from the id; the id
     * only decides which branch of onLoadFinished gets the result. Only the page fetch shows the
     * loading footer and sets loadingFromApi.
     */
    @Override
    public Loader<ThemesLoader.ThemesLoaderResult> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case ThemesLoader.SOURCE_DATABASE:
                return new ThemesLoader(getActivity(), bundle);
            case ThemesLoader.SOURCE_API:
                themesAdapter.showFooter();
                loadingFromApi=true;
                return new ThemesLoader(getActivity(), bundle);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, ThemesLoader.ThemesLoaderResult themesResult) {
        EMP.d(LOG_TAG, "onLoadFinished(loaderId:" + loader.getId() +
                ", size:" + ((themesResult != null) ? themesResult.themes.size() : 0) +
                ", searchWord: " + searchWord + ");");
        switch (loader.getId()) {
            case ThemesLoader.SOURCE_DATABASE:
                // Every new list brings the search panel back into view.
                resetSearchPanelPosition();
                themesAdapter.setThemes((themesResult != null) ? themesResult.themes : null);
                // Queries of three or more characters count as a search, where an empty result
                // shows the not-found footer instead of the empty view.
                if (!TextUtils.isEmpty(searchWord) && (searchWord.length() > 2)) {
                    themesAdapter.setSearchWord(searchWord);
                    EMP.d(this, "footerSearch: " + (footerSearch == null));
                    footerSearch.setVisibility((themesAdapter.getCount() > 0) ? View.GONE : View.VISIBLE);
                } else {
                    footerSearch.setVisibility(View.GONE);
                    themesAdapter.setSearchWord("");

                    // The empty view waits until a page request has finished, so an empty cache
                    // during the first fetch is not shown as having no themes.
                    if (!loadingFromApi && (themesAdapter.getCount() == 0)){
                        emptyThemes.setVisibility(View.VISIBLE);
                    }else {
                        emptyThemes.setVisibility(View.GONE);
                    }
                }
                break;
            case ThemesLoader.SOURCE_API:
                loadingFromApi = false;
                themesAdapter.hideFooter();
                // The loader has already saved the fetched page into the database, so reloading
                // the cache is what puts it on screen, unless a search's results are shown.
                if (TextUtils.isEmpty(searchWord) || (searchWord.length() <= 2)) {
                    triggerLoadFromCache();
                }
                // A null result, e.g. from a failed request, leaves hasMore false, so scrolling to
                // the end sends no further page requests.
                hasMore = (themesResult != null) && themesResult.hasMore;
                break;
        }
    }

    /**
     * Only the database id holds the rows the adapter shows, so only its reset empties the list.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case ThemesLoader.SOURCE_DATABASE:
                themesAdapter.setThemes(null);
                break;
        }
    }

    /**
     * Runs the search under the SOURCE_DATABASE id with an API source, so that onLoadFinished
     * treats its hits as the list to show; any loader already under that id is destroyed before
     * the restart.
     */
    private void triggerSearch() {
        EMP.d(LOG_TAG, "triggerSearch()");
        Bundle bundle = new Bundle();
        bundle.putString(ThemesLoader.KEY_SEARCH_WORD, searchWord);
        bundle.putInt(ThemesLoader.KEY_SOURCE, ThemesLoader.SOURCE_API);
        final Loader loader = getLoaderManager().getLoader(ThemesLoader.SOURCE_DATABASE);
        if (loader != null) {
            getLoaderManager().destroyLoader(ThemesLoader.SOURCE_DATABASE);
        }
        getLoaderManager().restartLoader(ThemesLoader.SOURCE_DATABASE, bundle, this);
    }

    /**
     * Restarting rather than initialising makes the cached list reload even when a loader already
     * exists under that id.
     */
    private void triggerLoadFromCache() {
        EMP.d(LOG_TAG, "triggerLoadFromCache()");
        Bundle bundle = new Bundle();
        bundle.putInt(ThemesLoader.KEY_SOURCE, ThemesLoader.SOURCE_DATABASE);
        getLoaderManager().restartLoader(ThemesLoader.SOURCE_DATABASE, bundle, this);
    }

    private void triggerCacheFiller() {
        EMP.d(LOG_TAG, "triggerCacheFiller()");
        Bundle bundle = new Bundle();
        bundle.putInt(ThemesLoader.KEY_SOURCE, ThemesLoader.SOURCE_API);
        // Pre-increment: pageNumber 0 on the first call sends page 1, and the next call sends page
        // 2.
        pageNumber++;
        bundle.putInt(ThemesLoader.KEY_PAGE, pageNumber);
        getLoaderManager().restartLoader(ThemesLoader.SOURCE_API, bundle, this);
    }

    /**
     * Debounces the search. Each change cancels any pending search; an empty query reloads the
     * cache at once, a single character only records analytics, and three or more characters
     * schedule a search 500 ms later, so fast typing runs one search after the pause. Two
     * characters schedule nothing. Returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        searchHandler.removeCallbacks(searchRunnable);
        searchWord = s;
        if (TextUtils.isEmpty(searchWord)) {
            triggerLoadFromCache();
        } else if (searchWord.length() == 1) {
            MainApplication.mixpanel.track("поиск // «Задачи и вопросы»", null);
        } else if (s.length() > 2) {
            searchHandler.postDelayed(searchRunnable, 500);
        }
        return true;
    }

    /**
     * Applies a query set from outside the search box with the same rules as onQueryTextChange,
     * but returns nothing.
     */
    public void setSearchWord(String word) {
        searchHandler.removeCallbacks(searchRunnable);
        searchWord = word;
        if (TextUtils.isEmpty(searchWord)) {
            triggerLoadFromCache();
        } else if (searchWord.length() == 1) {
            MainApplication.mixpanel.track("поиск // «Задачи и вопросы»", null);
        } else if (word.length() > 2) {
            searchHandler.postDelayed(searchRunnable, 500);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; searches start only
        // from text changes.
        return false;
    }

    /**
     * Created on the thread that builds the fragment, so delayed searches run on that thread's
     * looper.
     */
    final Handler searchHandler = new Handler();

    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // The word is checked again at run time because it may have changed after the search
            // was posted.
            if (!TextUtils.isEmpty(searchWord) && (searchWord.length() > 2)) triggerSearch();
        }
    };
}
