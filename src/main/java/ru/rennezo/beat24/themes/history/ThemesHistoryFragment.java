/*
 * Shows the list of chat themes under a search panel that slides with the list, and feeds it
 * through two loaders. Loader id 0 fills the adapter, either from the local database or from an
 * API search for the typed text. Loader id 1 fetches one page from the API; when it finishes,
 * loader 0 is restarted from the database, so the list shows every page saved so far. Typing more
 * than two characters starts a search after a 500 ms pause, and reaching the end of the list
 * requests the next page while not searching.
 */
package ru.rennezo.beat24.themes.history;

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

public class ThemesHistoryFragment extends CoreFragment implements SearchView.OnQueryTextListener,
		LoaderManager.LoaderCallbacks<ThemesHistoryLoader.ThemesLoaderResult>,
		ThemesListCursorAdapter.OnThemeClickListener, View.OnClickListener, AbsListView.OnScrollListener,
		ObservableListView.ListViewObserver {

	private static final String LOG_TAG = ThemesHistoryFragment.class.getSimpleName();
	private ThemesListCursorAdapter themesAdapter;
	private LinearLayout search;
	/**
	 * Last page number requested; triggerCacheFiller pre-increments it, so the first request asks
	 * for page 1, the next for page 2, and so on.
	 */
	private int pageNumber = 0;
	/**
	 * Set from the last page result and cleared as soon as the next page is requested, so
	 * scrolling at the list end fires only one request until that page arrives.
	 */
	private boolean hasMore = false;

	/**
	 * Current query text: longer than two characters means search mode, while null or empty means
	 * the cached list is shown.
	 */
	private String searchWord;
	private View footerSearch;
	private View emptyThemes;
	/**
	 * True while a page fetch is pending; it keeps the empty-state view hidden, so an empty cache
	 * before the first page arrives is not shown as "no themes".
	 */
	private boolean loadingFromApi = true;
	/**
	 * Layout params of the search panel, changed in place; topMargin runs from minus the panel
	 * height (fully hidden) to 0 (fully shown).
	 */
	private RelativeLayout.LayoutParams searchParams;
	private ValueAnimator valueAnimator;

	final Handler searchHandler = new Handler();
	/**
	 * Posted 500 ms after a text change, and each later change removes it first, so only the text
	 * left after a pause starts a search.
	 */
	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			if (!TextUtils.isEmpty(searchWord) && searchWord.length() > 2) {
				triggerSearch();
			}
		}
	};

	public static ThemesHistoryFragment newInstance() {

		ThemesHistoryFragment fragment = new ThemesHistoryFragment();
		Bundle args = new Bundle();

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The adapter is created once per fragment and attached to the list in each onCreateView,
		// so it outlives a recreated view.
		themesAdapter = new ThemesListCursorAdapter(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_themes, container, false);

		setHasOptionsMenu(true);

		if (getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle("Чат с банком");
		}

		SearchView searchView = (SearchView) view.findViewById(R.id.themes_searchView);
		searchView.setOnQueryTextListener(this);

		search = (LinearLayout) view.findViewById(R.id.themes_search_plate);
		searchParams = (RelativeLayout.LayoutParams) search.getLayoutParams();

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

		// The cached themes are shown first through loader 0, then page 1 is requested through
		// loader 1, whose completion reloads the cache.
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
	 * Platform view ids are looked up by name; getIdentifier yields 0 when a name is unknown,
	 * findViewById then returns null, hence each null check. The icon's left margin is -5 dp in
	 * pixels, e.g. -10 at density 2.
	 */
	private void styleSearchView(SearchView searchView) {

		int searchPlateId = getResources().getIdentifier("android:id/search_plate", null, null);
		int searchTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
		int searchMagId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
		int searchCloseId = getResources().getIdentifier("android:id/search_close_btn", null, null);

		View searchPlate = searchView.findViewById(searchPlateId);

		if (searchPlate != null) {
			searchPlate.setBackgroundColor(Color.TRANSPARENT);
		}

		TextView searchText = (TextView) searchView.findViewById(searchTextId);

		if (searchText != null) {
			searchText.setTextColor(Color.WHITE);
			searchText.setHintTextColor(Color.WHITE);
		}

		ImageView searchMag = (ImageView) searchView.findViewById(searchMagId);

		if (searchMag != null) {

			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchMag.getLayoutParams();
			llp.setMargins((int) (-5.0f * getResources().getDisplayMetrics().density), lp.topMargin, lp.rightMargin,
					lp.bottomMargin);

			searchMag.setLayoutParams(llp);
			searchMag.setImageResource(R.drawable.ic_action_search);
		}

		View searchCancel = searchView.findViewById(searchCloseId);

		if (searchCancel != null) {
			((ImageView) searchView.findViewById(searchCloseId)).setImageResource(R.drawable.ic_action_cancel);
		}
	}

	/**
	 * Slides the panel from its current topMargin back to 0 over 150 ms; it runs on every loader 0
	 * result, so a new list always starts with the panel shown.
	 */
	private void resetSearchPanelPosition() {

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
	 * deltaY comes from ObservableListView, and a negative value moves the panel up. A running
	 * reset animation is cancelled first so it does not fight the drag. Example: height 120,
	 * margin -100, delta -30 gives -130, clamped to -120.
	 */
	@Override
	public void onScroll(float deltaY) {
		if (valueAnimator != null && valueAnimator.isRunning()) {
			valueAnimator.cancel();
			valueAnimator = null;
		}

		if (deltaY != 0) {
			// move the search panel with the list, keeping it between hidden and fully shown
			if (deltaY < 0 && searchParams.topMargin > -search.getMeasuredHeight()) {
				searchParams.topMargin += deltaY;
			} else if (deltaY > 0 && searchParams.topMargin < 0) {
				searchParams.topMargin += deltaY;
			}

			if (searchParams.topMargin < -search.getMeasuredHeight()) {
				searchParams.topMargin = -search.getMeasuredHeight();
			} else if (searchParams.topMargin > 0) {
				searchParams.topMargin = 0;
			}
			search.setLayoutParams(searchParams);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {

	}

	/**
	 * The next page is requested only when the last row is visible, the list is not empty, the
	 * previous page reported more, and no search text is set.
	 */
	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (hasMore && themesAdapter.getCount() > 0 && firstVisibleItem + visibleItemCount == totalItemCount
				&& TextUtils.isEmpty(searchWord)) {
			triggerCacheFiller();
			hasMore = false;
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onThemeClick(ThemesListCursorAdapter.ViewHolder holder) {

		trackEvent(Events.CHAT_OPEN_THEME);
		MainApplication.mixpanel.track("переход в переписку // «Задачи и вопросы»", null);

		final Theme theme = holder.theme;
		EMP.d(this, "onThemeClick(" + theme.toString() + ");");

		// ChatActivity receives both the server id and the local id of the theme.
		startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("Id", theme.id).putExtra(
				"localID", theme.localID));

		getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * Both ids use the same loader class; id 1 also shows the loading footer and marks a page
	 * fetch as pending. Any other id returns null.
	 */
	@Override
	public Loader<ThemesHistoryLoader.ThemesLoaderResult> onCreateLoader(int loaderId, Bundle args) {

		Loader<ThemesHistoryLoader.ThemesLoaderResult> loader = null;

		switch (loaderId) {
		case 0:
			loader = new ThemesHistoryLoader(getActivity(), args);
			break;

		case 1:
			themesAdapter.showFooter();
			loadingFromApi = true;
			loader = new ThemesHistoryLoader(getActivity(), args);
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, ThemesHistoryLoader.ThemesLoaderResult result) {

		EMP.d(LOG_TAG, "onLoadFinished(loaderId:" + loader.getId() + ", size:" + (result != null ? result.themes.size() : 0) + ", searchWord: " + searchWord + ");");

		switch (loader.getId()) {
		case 0:
			resetSearchPanelPosition();
			themesAdapter.setThemes(result != null ? result.themes : null);

			// In search mode the "not found" footer shows only when the search returned no themes,
			// and the adapter gets the word.
			if (!TextUtils.isEmpty(searchWord) && searchWord.length() > 2) {
				themesAdapter.setSearchWord(searchWord);
				EMP.d(this, "footerSearch: " + (footerSearch == null));
				footerSearch.setVisibility(themesAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
			} else {
				footerSearch.setVisibility(View.GONE);
				themesAdapter.setSearchWord("");

				// The empty-state view appears only once no page fetch is pending and the cache
				// still has no themes.
				if (!loadingFromApi && themesAdapter.getCount() == 0) {
					emptyThemes.setVisibility(View.VISIBLE);
				} else {
					emptyThemes.setVisibility(View.GONE);
				}
			}
			break;

		// When a page fetch ends, the list is reloaded from the cache rather than from the page
		// itself, so it shows every page saved so far, unless a search's results are shown. A null
		// result stops further paging.
		case 1:
			loadingFromApi = false;
			themesAdapter.hideFooter();
			if (TextUtils.isEmpty(searchWord) || searchWord.length() <= 2) {
				triggerLoadFromCache();
			}
			hasMore = result != null ? result.hasMore : false;
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

		// Only loader 0 feeds the adapter, so only its reset clears the list.
		switch (loader.getId()) {
		case 0:
			themesAdapter.setThemes(null);
			break;

		default:
			break;
		}
	}

	/**
	 * Searching reuses loader id 0 with the API source, so search results replace the cached list
	 * in the same adapter path. Any existing id 0 loader is destroyed before a new one is started
	 * with the search arguments.
	 */
	private void triggerSearch() {

		EMP.d(LOG_TAG, "triggerSearch()");

		Bundle searchBundle = new Bundle();
		searchBundle.putString(ThemesHistoryLoader.KEY_SEARCH_WORD, searchWord);
		searchBundle.putInt(ThemesHistoryLoader.KEY_SOURCE, ThemesHistoryLoader.SOURCE_API);

		Loader<Object> loader = getLoaderManager().getLoader(0);

		if (loader != null) {
			getLoaderManager().destroyLoader(0);
		}

		getLoaderManager().restartLoader(0, searchBundle, this);
	}

	private void triggerLoadFromCache() {

		EMP.d(LOG_TAG, "triggerLoadFromCache()");
		Bundle cacheBundle = new Bundle();
		cacheBundle.putInt(ThemesHistoryLoader.KEY_SOURCE, ThemesHistoryLoader.SOURCE_DATABASE);

		getLoaderManager().restartLoader(0, cacheBundle, this);
	}

	/**
	 * Requests the next page through loader id 1; the page number is advanced before it is put in
	 * the bundle.
	 */
	private void triggerCacheFiller() {

		EMP.d(LOG_TAG, "triggerCacheFiller()");
		Bundle apiBundle = new Bundle();
		apiBundle.putInt(ThemesHistoryLoader.KEY_SOURCE, ThemesHistoryLoader.SOURCE_API);
		apiBundle.putInt(ThemesHistoryLoader.KEY_PAGE, ++pageNumber);

		getLoaderManager().restartLoader(1, apiBundle, this);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {

		// Returning false leaves submit to the SearchView's default handling, since searching is
		// driven by text changes.
		return false;
	}

	/**
	 * Empty text reloads the cache at once; one character only records an analytics event; two
	 * characters do nothing; more than two schedule a search. Example: typing "abcd" quickly posts
	 * after "abc", then removes and reposts after "d".
	 */
	@Override
	public boolean onQueryTextChange(String newText) {

		searchHandler.removeCallbacks(searchRunnable);
		searchWord = newText;

		if (TextUtils.isEmpty(searchWord)) {
			triggerLoadFromCache();
		} else if (searchWord.length() == 1) {
			MainApplication.mixpanel.track("поиск // «Задачи и вопросы»", null);
		} else if (newText.length() > 2) {
			searchHandler.postDelayed(searchRunnable, 500);
		}

		return true;
	}

	/**
	 * Same handling as onQueryTextChange, for setting the query from code rather than from the
	 * search view.
	 */
	public void setSearchWord(String newText) {

		searchHandler.removeCallbacks(searchRunnable);
		searchWord = newText;

		if (TextUtils.isEmpty(searchWord)) {
			triggerLoadFromCache();
		} else if (searchWord.length() == 1) {
			MainApplication.mixpanel.track("поиск // «Задачи и вопросы»", null);
		} else if (newText.length() > 2) {
			searchHandler.postDelayed(searchRunnable, 500);
		}
	}
}
