/*
 * Loads, on a background thread, the ATMs attached to one metro station, chosen by the id and
 * filter read from the Bundle, and returns them as a flat list. The request goes through
 * ApiCommands.getMapMetroAtm, and the JSON envelope is decoded with Gson. The lifecycle overrides
 * keep the last result in a field, so a restarted loader re-delivers it at once and fetches again
 * only when nothing is cached or content was flagged changed.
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
import ru.rennezo.beat24.objects.Atm;

public class AtmsMetroAtmsListLoader extends CoreAsyncTaskLoader<AtmsMetroAtmsListLoader.AtmLoaderResult> {
    public static final String KEY_ID = "id";
    public static final String KEY_FILTER = "filter";
    private Activity activity;
    private AtmLoaderResult result;
    private Bundle bundle;
    private int source;
    int id;
    int filter;

    public AtmsMetroAtmsListLoader(Context context, Bundle bundle, Activity activityObj) {
        super(context);
        this.activity = activityObj;
        // A null Bundle leaves id and filter at 0, and absent keys also read as 0.
        if (bundle != null) {
            this.bundle = bundle;
            id = bundle.getInt(KEY_ID);
            filter = bundle.getInt(KEY_FILTER);
        }
    }

    @Override
    public AtmLoaderResult loadInBackground() {
        List<Atm> atms = new ArrayList<>();
        try {
            String response = ApiCommands.getMapMetroAtm(id, filter);
            JsonParser parser = new JsonParser();
            JsonObject object = parser.parse(response).getAsJsonObject();
            // Anything other than an object with a true success flag and a result member yields an
            // empty list. A non-object top level throws IllegalStateException, which is caught, so
            // errors surface only as an empty list.
            if (object.has("success") &&
                    object.get("success").getAsBoolean() &&
                    object.has("result")) {
                JsonElement maps = object.get("result");
                Gson gson = new Gson();
                atms = gson.fromJson(maps, new TypeToken<List<Atm>>() {}.getType());
            }
        } catch (JsonParseException | IllegalStateException e) {
            e.printStackTrace();
        }
        return new AtmLoaderResult(atms, false);
    }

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
