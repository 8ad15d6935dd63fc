/*
 * Loads the ATMs inside a map rectangle on a background thread and hands them to the UI grouped
 * into lists of equal entries. The constructor copies the bounds and filter from the Bundle, and
 * loadInBackground sends them to ApiCommands.getMapPointsInside. It decodes the JSON envelope with
 * Gson and passes the list through prepareResult. The lifecycle overrides cache the last result in
 * a field, re-deliver it on each start and reload only when nothing is cached or content was
 * flagged as changed.
 */
package ru.rennezo.beat24.atms.map;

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
import java.util.Comparator;
import java.util.List;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.objects.Atm;

public class AtmsMapLoader extends CoreAsyncTaskLoader<AtmsMapLoader.AtmLoaderResult> {
    public static final String KEY_FILTER = "filter";
    Comparator comparator;
    String selection = null;
    double east, north, west, south;
    int filter;
    private Activity activity;
    private AtmLoaderResult result;
    private Bundle bundle;
    private int source;
    public AtmsMapLoader(Context context, Bundle bundle, Activity activityObj) {
        super(context);
        this.activity = activityObj;
        // With a null Bundle the bounds and filter stay 0, and missing keys also read as 0 because
        // getInt and getDouble default to zero.
        if (bundle != null) {
            this.bundle = bundle;
            filter = bundle.getInt(KEY_FILTER);
            east = bundle.getDouble("east");
            north = bundle.getDouble("north");
            west = bundle.getDouble("west");
            south = bundle.getDouble("south");
        }
    }

    @Override
    public AtmLoaderResult loadInBackground() {
        List<Atm> atms = new ArrayList<>();
        try {
            String response = ApiCommands.getMapPointsInside(north, west, south, east, filter);
            JsonParser parser = new JsonParser();
            JsonObject object = parser.parse(response).getAsJsonObject();
            // Only a top-level object whose success flag is true and which has a result member is
            // decoded; any other reply leaves the empty list, so the UI gets an empty result
            // rather than an error. A top-level array or primitive makes getAsJsonObject throw
            // IllegalStateException, which is caught below.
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
        // hasMore is always false here.
        return new AtmLoaderResult(prepareResult(atms), false);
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
        // Reloads when content was marked changed or nothing is cached; the cached copy delivered
        // above lets the UI show old points while the new request runs.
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

    /**
     * Groups entries that are equal by Atm.equals, keeping first-seen order: [A, B, A2, C] with A
     * equal to A2 gives [[A, A2], [B], [C]]. It empties the list passed in, so that list must be
     * modifiable, and cost grows quadratically with its size.
     */
    public List<List<Atm>> prepareResult(List<Atm> atms) {
        List<List<Atm>> finalList = new ArrayList<>();
        // each pass removes the head element's group, so index 0 is always the next unprocessed one
        for (int i = 0; i < atms.size(); ) {
            List<Atm> group = new ArrayList<>();
            group.add(atms.get(i));
            for (int j = i + 1; j < atms.size(); j++) {
                if (atms.get(i).equals(atms.get(j))) {
                    group.add(atms.get(j));
                }
            }
            finalList.add(group);
            // The head is always in group, so each pass shrinks the list and the loop ends.
            atms.removeAll(group);
        }
        return finalList;
    }

    public static class AtmLoaderResult {
        public final List<List<Atm>> atms;
        public final boolean hasMore;

        public AtmLoaderResult(List<List<Atm>> atms, boolean hasMore) {
            this.atms = atms;
            this.hasMore = hasMore;
        }
    }

    public class DistanceComparator  implements Comparator<Atm> {

        @Override
        public int compare(Atm o1, Atm o2) {
            return Double.compare(o1.distance, o2.distance);
        }
    }

    public class StreetNameComparator implements Comparator<Atm> {

        @Override
        public int compare(Atm o1, Atm o2) {
            return o1.address.compareTo(o2.address);
        }
    }

    public class MetroComparator implements Comparator<Atm> {

        @Override
        public int compare(Atm o1, Atm o2) {
            // Compares o2 to o1, so sorting with it orders by metro in descending order.
            return o2.metro.compareTo(o1.metro);
        }
    }
}
