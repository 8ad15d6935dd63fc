/*
 * Fetches ATMs for a position, a query and a filter on a background thread, and caches the last
 * result so it can be delivered again. The constructor copies the arguments from the Bundle built
 * by the list fragment, and loadInBackground calls the map search API and parses its JSON. The
 * lifecycle overrides cache the result, deliver it again on restart and cancel work on stop or
 * reset.
 */
package ru.rennezo.beat24.atms.distance;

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
import ru.rennezo.beat24.objects.Atm;

public class AtmsListLoader extends CoreAsyncTaskLoader<AtmsListLoader.AtmLoaderResult> {
    public static final String KEY_LONG = "long";
    public static final String KEY_LAT = "lat";
    public static final String KEY_SEARCH = "search";
    public static final String KEY_FILTER = "filter";
    String search;
    double longitude;
    double latitude;
    int filter;
    private Activity activity;
    private Bundle bundle;


    /**
     * Keys missing from the bundle fall back to Bundle defaults: 0 for filter, 0.0 for the
     * coordinates and null for search; a null bundle leaves the fields at those same values.
     */
    public AtmsListLoader(Context context, Bundle b, Activity activity) {
        super(context);
        this.activity = activity;
        if (b != null) {
            bundle = b;
            filter = b.getInt(KEY_FILTER);
            longitude = b.getDouble(KEY_LONG);
            latitude = b.getDouble(KEY_LAT);
            search = b.getString(KEY_SEARCH);
        }

    }


    /**
     * Returns an empty list unless the response is a JSON object whose success is true and which
     * holds result, which Gson turns into Atm objects. Parse and shape errors are printed and also
     * yield the empty list; hasMore is always false.
     */
    @Override
    public AtmLoaderResult loadInBackground() {
        List<Atm> atms = new ArrayList<Atm>();
        try {
            JsonElement json;
            String response = ApiCommands.getMapSearchPoints(longitude, latitude, search, filter);

            JsonParser parser = new JsonParser();
            json = parser.parse(response);
            JsonObject object = json.getAsJsonObject();
            if (object.has("success") && object.get("success").getAsBoolean()) {
                if (object.has("result")) {
                    JsonElement maps = object.get("result");
                    atms = new Gson().fromJson(maps, new TypeToken<List<Atm>>() {
                    }.getType());
                }
            }
        } catch (JsonParseException | IllegalStateException e) {
            e.printStackTrace();
        }

        return new AtmLoaderResult(atms, false);
    }
    private int source;

    private AtmLoaderResult result;

    @Override
    public synchronized void deliverResult(AtmLoaderResult data) {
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

        if (takeContentChanged() || result == null) {

            forceLoad();
        }
    }

    @Override
    protected synchronized void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected synchronized void onReset() {
        // Resetting also cancels any load still in flight.
        super.onReset();
        onStopLoading();
    }

    public static class AtmLoaderResult {
        public final List<Atm> atms;
        public final boolean hasMore;

        public AtmLoaderResult(List<Atm> atms, boolean hasMore) {
            this.atms = atms;
            this.hasMore = hasMore;
        }
    }
}
