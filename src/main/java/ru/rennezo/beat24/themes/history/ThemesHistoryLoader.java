/*
 * Loads themes in the background and returns them with a flag saying whether the server has more
 * pages. The source key in the constructor's bundle picks the branch. The database branch queries
 * local themes and watches that cursor, so a content change reloads when the loader is started.
 * The API branch either fetches one page and saves each theme locally, or runs a search whose
 * results are not saved. The last result is kept and handed again to a restarted consumer.
 */
package ru.rennezo.beat24.themes.history;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.objects.Theme;
import ru.rennezo.beat24.provider.Contract;

public class ThemesHistoryLoader extends CoreAsyncTaskLoader<ThemesHistoryLoader.ThemesLoaderResult> {

	public static final String KEY_PAGE = "page";
	/**
	 * Selects the branch in loadInBackground; a bundle without it reads as 0, which is
	 * SOURCE_DATABASE.
	 */
	public static final String KEY_SOURCE = "type";
	public static final String KEY_SEARCH_WORD = "searchWord";

	public static final int SOURCE_DATABASE = 0;
	public static final int SOURCE_API = 1;

	private final ContentObserver observer;
	private final Bundle bundle;
	private Cursor cursor;
	private int source;

	private ThemesLoaderResult result;

	public ThemesHistoryLoader(Context context, Bundle bundle) {

		super(context);

		this.bundle = bundle;
		// This observer marks the loader's content as changed, which onStartLoading turns into a
		// fresh load.
		this.observer = new Loader.ForceLoadContentObserver();
		this.source = bundle.getInt(KEY_SOURCE);
	}

	@Override
	public ThemesLoaderResult loadInBackground() {

		List<Theme> themes = null;
		String searchWord = null;

		if (bundle.containsKey(KEY_SEARCH_WORD)) {
			searchWord = bundle.getString(KEY_SEARCH_WORD);
		}

		boolean hasMore = false;

		if (source == SOURCE_DATABASE) {

			// Only the cursor, which the main thread also closes, is held under the lock. The API
			// branch waits on the network without it, so stopping the screen never waits for that.
			synchronized (this) {
				if (cursor != null) {
					cursor.unregisterContentObserver(observer);
					cursor.close();
				}

				// Returns only themes whose Resolution is set, newest first; the list is sorted
				// again by the Theme ordering afterwards.
				cursor = getContext().getContentResolver().query(Contract.Themes.CONTENT_URI, null, "Resolution not null", null, "DateCreated DESC");

				if (cursor == null) {
					return null;
				}

				try {
					// getCount fills the cursor here on the background thread before the observer
					// is attached; on failure the cursor is closed before rethrowing.
					cursor.getCount();
					cursor.registerContentObserver(observer);
				} catch (RuntimeException ex) {
					cursor.close();
					throw ex;
				}

				themes = parseCursor(cursor);
				Collections.sort(themes);
			}

		} else if (source == SOURCE_API) {

			if (TextUtils.isEmpty(searchWord)) {

				// Page 1 is used when no page number is given.
				int page = 1;
				if (bundle.containsKey(KEY_PAGE)) {
					page = bundle.getInt(KEY_PAGE);
				}

				String apiResult = ApiCommands.getThemes(page);
				if (TextUtils.isEmpty(apiResult)) {
					return null;
				}

				JsonParser parser = new JsonParser();
				JsonObject obj;

				try {
					obj = parser.parse(apiResult).getAsJsonObject();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();

					return null;
				}

				// A response without "success" set true or without "result" gives a null result,
				// which the fragment treats as no more pages.
				if (!obj.has("success") || !obj.get("success").getAsBoolean() || !obj.has("result")) {
					return null;
				}

				JsonObject result = obj.get("result").getAsJsonObject();

				hasMore = result.get("HasMore").getAsBoolean();

				Gson gson = new Gson();
				themes = gson.fromJson(result.get("Themes"), new TypeToken<List<Theme>>() {
				}.getType());

				// Each fetched theme is saved so that the database reload that follows a page
				// fetch includes it.
				for (int i = 0; i < themes.size(); i++) {
					themes.get(i).save(getContext());
				}

			} else {

				String result = ApiCommands.searchThemes(searchWord);
				if (TextUtils.isEmpty(result)) {
					return null;
				}

				JsonParser parser = new JsonParser();
				JsonObject obj;

				try {
					obj = parser.parse(result).getAsJsonObject();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();

					return null;
				}

				if (!obj.has("success") || !obj.get("success").getAsBoolean() || !obj.has("result")) {
					return null;
				}

				Gson gson = new Gson();
				// Search results are a list directly under "result"; they are not saved, and
				// hasMore stays false.
				themes = gson.fromJson(obj.get("result"), new TypeToken<List<Theme>>() {
				}.getType());
			}
		}

		if (themes != null) {
			Collections.sort(themes);
		}

		return new ThemesLoaderResult(themes, hasMore);
	}

	private synchronized List<Theme> parseCursor(Cursor cursor) {

		List<Theme> result = new ArrayList<Theme>();

		while (cursor.moveToNext()) {
			result.add(Theme.fromCursor(cursor));
		}

		return result;
	}

	@Override
	public synchronized void deliverResult(ThemesLoaderResult result) {

		if (isReset()) {

			if (result != null) {
				this.result = null;
			}

			return;
		}

		this.result = result;

		if (isStarted()) {
			super.deliverResult(result);
		}
	}

	@Override
	protected synchronized void onStartLoading() {

		if (result != null) {
			deliverResult(result);
		}

		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	@Override
	protected synchronized void onStopLoading() {

		cancelLoad();
	}

	// A cancelled load leaves its cursor open, as it is the one that watches the themes; the next
	// load or the reset closes it.
	@Override
	protected synchronized void onReset() {

		super.onReset();

		onStopLoading();

		if (source == SOURCE_DATABASE && cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		cursor = null;
	}

	/**
	 * Immutable pair of the theme list and the more-pages flag handed to the fragment.
	 */
	public static class ThemesLoaderResult {

		public final List<Theme> themes;
		public final boolean hasMore;

		public ThemesLoaderResult(List<Theme> themes, boolean hasMore) {

			this.themes = themes;
			this.hasMore = hasMore;
		}
	}
}
