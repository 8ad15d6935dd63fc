/*
 * Fetches a city's metro stations from the API in the background and parses the "result" array
 * with Gson into a list of Metro. The last result is cached: onStartLoading redelivers it and
 * starts a new load only if the content has changed or nothing is cached. deliverResult drops
 * results after a reset and passes them on only while the loader is started. loadInBackground
 * always returns a result object, with an empty list when the response fails or cannot be parsed.
 */
package ru.rennezo.beat24.atms.metro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.objects.Metro;

public class AtmsMetroListLoader extends CoreAsyncTaskLoader<AtmsMetroListLoader.AtmMetroLoaderResult> {

    public static final String KEY_CITY_ID = "city_id";
    private Activity activity;
    int filter;
    private int source;
    private AtmMetroLoaderResult result;
    private Bundle bundle;
    String cityId;


    public AtmsMetroListLoader(Context context, Bundle bundle, Activity activity) {
        super(context);
        this.activity = activity;
        // If the bundle is null, cityId stays null and is passed to the API call as it is.
        if (bundle != null) {
            this.bundle = bundle;
            cityId = this.bundle.getString(KEY_CITY_ID);
        }

    }

    @Override
    public AtmMetroLoaderResult loadInBackground() {

        List<Metro> metros = new ArrayList<>();

        try {
            String data = ApiCommands.getMapMetroStations(cityId);


            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(data).getAsJsonObject();

            // The list is replaced only when "success" is true and "result" is present. Otherwise
            // it stays empty, and so it does when a JsonParseException or IllegalStateException is
            // caught, for example when the response is not a JSON object.
            if (json.has("success") && json.get("success").getAsBoolean() && json.has("result")) {
                JsonElement keyEl = json.get("result");
                Gson gson = new Gson();
                metros = gson.fromJson(keyEl, new TypeToken<List<Metro>>() {
                }.getType());
            }

        } catch (JsonParseException | IllegalStateException e) {
            e.printStackTrace();
        }

        // hasMore is always false because the whole list comes back in a single request.
        return new AtmMetroLoaderResult(metros, false);
    }

    @Override
    public synchronized void deliverResult(AtmMetroLoaderResult data) {
        // After a reset, arriving data is discarded and the cache is cleared instead of being
        // delivered.
        if (isReset()) {
            if (data != null) {
                result = null;
            }
            return;
        }

        result = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

    }

    @Override
    protected synchronized void onStartLoading() {

        if (result != null) {
            deliverResult(result);
        }

        // Reloads when content changed or nothing is cached, and otherwise relies on the
        // redelivery above.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected synchronized void onStopLoading() {
        // Stopping cancels any load in progress, and onReset reuses this method so a reset cancels
        // as well.
        cancelLoad();
    }

    @Override
    protected synchronized void onReset() {
        super.onReset();
        onStopLoading();

    }

    public static class AtmMetroLoaderResult {

        public final List<Metro> metros;
        public final boolean hasMore;

        public AtmMetroLoaderResult(List<Metro> metros, boolean hasMore) {
            this.metros = metros;
            this.hasMore = hasMore;
        }
    }
}
