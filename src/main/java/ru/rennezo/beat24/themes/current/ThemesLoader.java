/*
 * Loads themes in the background from one of two sources, chosen by the KEY_SOURCE bundle entry:
 * the themes content provider, limited to rows without a resolution, or the server, either as a
 * search or as one page of the list. Each fetched page is saved to the database. The cursor of a
 * database load is watched by a ForceLoadContentObserver, so a change reported on it starts the
 * load again. The latest result is cached and handed back on restart, and a new load runs only
 * when nothing is cached or the content has changed. Empty responses, unparsable JSON, an
 * unsuccessful response and a null cursor each yield a null result.
 */
package ru.rennezo.beat24.themes.current;

import android.content.ContentResolver;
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

public class ThemesLoader extends CoreAsyncTaskLoader<ThemesLoader.ThemesLoaderResult> {
    public static final String KEY_SOURCE = "type";
    public static final String KEY_SEARCH_WORD = "searchWord";
    public static final String KEY_PAGE = "page";
    public static final int SOURCE_DATABASE = 0;
    public static final int SOURCE_API = 1;
    private final Bundle bundle;
    private Cursor cursor;
    private final ContentObserver observer;
    private ThemesLoaderResult result;
    /**
     * Fixed at construction from the bundle; a missing KEY_SOURCE reads as 0, which is
     * SOURCE_DATABASE.
     */
    private int source;

    public ThemesLoader(Context context, Bundle args) {
        super(context);
        bundle = args;
        // Calls onContentChanged when the watched cursor reports a change, which forces a reload
        // while the loader is started.
        observer = new Loader.ForceLoadContentObserver();
        source = bundle.getInt(KEY_SOURCE);
    }

    @Override
    public ThemesLoader.ThemesLoaderResult loadInBackground() {
        String searchWord = bundle.containsKey(KEY_SEARCH_WORD) ? bundle.getString(KEY_SEARCH_WORD) : null;
        List<Theme> themes = null;
        boolean hasMore = false;
        final ContentResolver resolver = getContext().getContentResolver();

        if (source == SOURCE_DATABASE) {
            // Only the cursor, which the main thread also closes, is held under the lock. The API
            // branch waits on the network without it, so stopping the screen never waits for that.
            synchronized (this) {
                if (cursor != null) {
                    cursor.unregisterContentObserver(observer);
                    cursor.close();
                }
                // Unresolved themes, newest first by DateCreated, though the list is sorted again
                // by the themes' own ordering afterwards.
                cursor = resolver.query(Contract.Themes.CONTENT_URI, null,
                        "Resolution is null",
                        null, "DateCreated DESC");
                if (cursor != null) {
                    try {
                        cursor.getCount(); // Ensure the cursor window is filled
                        cursor.registerContentObserver(observer);
                    } catch (RuntimeException ex) {
                        cursor.close();
                        throw ex;
                    }
                    themes = parseCursor(cursor);
                    Collections.sort(themes);
                } else {
                    // No cursor means the provider gave no answer, so the fragment receives null.
                    return null;
                }
            }
        } else if (source == SOURCE_API) {
            if (!TextUtils.isEmpty(searchWord)) {
                // A search returns a plain array under result and is not saved, so search hits
                // never enter the cached list.
                String response = ApiCommands.searchThemes(searchWord);
                if (!TextUtils.isEmpty(response)) {
                    final JsonParser parser = new JsonParser();
                    final JsonObject responseObject;
                    try {
                        responseObject = parser.parse(response).getAsJsonObject();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        return null;
                    }
                    if (responseObject.has("success") && responseObject.get("success").getAsBoolean() &&
                            responseObject.has("result")) {
                        final Gson gson = new Gson();
                        themes = gson.fromJson(responseObject.get("result"), new TypeToken<List<Theme>>() {
                        }.getType());
                    } else return null;
                } else return null;
            } else {
                // A missing page number defaults to 1.
                int page = bundle.containsKey(KEY_PAGE) ? bundle.getInt(KEY_PAGE) : 1;
                String response = ApiCommands.getThemes(page);
                if (!TextUtils.isEmpty(response)) {
                    JsonParser parser;
                    JsonObject responseObject;
                    try {
                        parser = new JsonParser();
                        responseObject = parser.parse(response).getAsJsonObject();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        return null;
                    }
                    if (responseObject.has("success") && responseObject.get("success").getAsBoolean() &&
                            responseObject.has("result")) {
                        // All OK, put data into DB
                        JsonObject result = responseObject.get("result").getAsJsonObject();
                        // A paged response has an object under result that holds HasMore and the
                        // Themes array.
                        hasMore = result.get("HasMore").getAsBoolean();

                        final Gson gson = new Gson();
                        themes = gson.fromJson(result.get("Themes"), new TypeToken<List<Theme>>() {
                        }.getType());
                        for (int i = 0; i < themes.size(); i++) {
                            // Stored so that the SOURCE_DATABASE load, which the fragment starts
                            // when this one finishes, shows them.
                            themes.get(i).save(getContext());
                        }
                    } else return null;
                } else return null;
            }
        }
        // Сортируем темы
        if (themes != null) Collections.sort(themes);
        // hasMore stays false for database loads and searches.
        return new ThemesLoaderResult(themes, hasMore);
    }

    private synchronized List<Theme> parseCursor(Cursor cursor) {
        List<Theme> themes = new ArrayList<>();
        while (cursor.moveToNext()) {
            themes.add(Theme.fromCursor(cursor));
        }
        return themes;
    }

    @Override
    public synchronized void deliverResult(ThemesLoaderResult data) {
        if (isReset()) {
            if (data != null) {
                result = null;
            }
        } else {
            result = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    @Override
    protected synchronized void onStartLoading() {
        if (result != null) deliverResult(result);
        // Delivers the cache at once, then reloads only if the data changed while stopped or
        // nothing is cached yet.
        if (takeContentChanged() || result == null) forceLoad();
    }

    @Override
    protected synchronized void onStopLoading() {
        cancelLoad();
    }

    /**
     * The cursor belongs to this loader. A cancelled load leaves it open, as it is the one that
     * watches the themes; the next load or the reset closes it.
     */
    @Override
    protected synchronized void onReset() {
        super.onReset();
        onStopLoading();
        // Only a database loader opens a cursor.
        if ((source == SOURCE_DATABASE) && (cursor != null && !cursor.isClosed())) {
            cursor.close();
        }
        cursor = null;
    }

    /**
     * Immutable pair of the loaded themes and whether the server reported a further page.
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
