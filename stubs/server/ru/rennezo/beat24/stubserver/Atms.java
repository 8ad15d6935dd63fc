/*
 * Answers the app's four map requests from the seed. Each handler takes the seed's ATMs that pass
 * the bit filter and keeps those matching its own test: a text search, a latitude/longitude box or
 * a metro station's name. It turns each one into the app's shape with answer() and, where there is
 * a reference point, sorts them by great-circle distance. Nothing is cached or changed between
 * calls, so every request reads the seed arrays again.
 */
package ru.rennezo.beat24.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The stub server's calls for the ATMs: nearest, inside bounds, metro. Everything comes
 * from the top-level "Atms" and "MetroStations" of seed-atms.json. An ATM's "Bits" is what the
 * app's filter asks for: 1 round the clock, 2 cash in, 4 cash out; a filter keeps the ATMs having
 * all of its bits (0 keeps all). "Distance" is in kilometres.
 */
final class Atms {

    /** The nearest list holds at most this many ATMs. */
    private static final int NEAREST = 20;

    private Atms() {
    }

    /**
     * Registers the four handlers by path; each always answers through StubServer.ok, with an
     * empty list when nothing matches.
     */
    static void register() {
        StubServer.api("Map/SearchPoints", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                double lat = number(call, "Latitude");
                double lon = number(call, "Longitude");
                String search = call.param("Search");
                // A missing Search becomes empty, which lets every filtered ATM through; the text
                // is lower-cased once here, and matches() lower-cases the fields.
                search = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
                // 0,0 is what the app sends without a location: distances are then unknown (0).
                boolean located = lat != 0 || lon != 0;
                List<JsonObject> found = new ArrayList<JsonObject>();
                // Filter defaults to 0, and x & 0 == 0 for every x, so all ATMs pass.
                for (JsonObject atm : atms(StubServer.intParam(call, "Filter", 0))) {
                    if (search.isEmpty() || matches(atm, search)) {
                        found.add(answer(atm, located ? km(lat, lon, atm) : 0));
                    }
                }
                // Without a location all distances are 0, so the seed's order is kept and the cut
                // below takes its first twenty.
                if (located) {
                    sortByDistance(found);
                }
                // Caps the list: 7 matches are all served, while 35 matches give the nearest 20.
                return StubServer.ok(found.subList(0, Math.min(NEAREST, found.size())));
            }
        });
        StubServer.api("Map/PontsInside", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                double north = number(call, "North");
                double south = number(call, "South");
                double west = number(call, "West");
                double east = number(call, "East");
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject atm : atms(StubServer.intParam(call, "Filter", 0))) {
                    double lat = atm.get("Lat").getAsDouble();
                    double lon = atm.get("Lon").getAsDouble();
                    // Bounds are inclusive; a box whose west is greater than its east, as across
                    // the 180th meridian, matches nothing.
                    if (lat >= south && lat <= north && lon >= west && lon <= east) {
                        found.add(answer(atm, 0));
                    }
                }
                return StubServer.ok(found);
            }
        });
        StubServer.api("Map/GetMetroStations", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                JsonArray stations = new JsonArray();
                for (JsonElement element : StubServer.array(StubServer.seed(), "MetroStations")) {
                    JsonObject station = element.getAsJsonObject();
                    // Compares ignoring case; String.valueOf turns a missing CityId into the text
                    // "null", so it matches only a station whose CityId reads that.
                    if (station.get("CityId").getAsString().equalsIgnoreCase(String.valueOf(call.param("CityId")))) {
                        JsonObject item = new JsonObject();
                        item.add("Id", station.get("Id"));
                        item.add("Name", station.get("Name"));
                        stations.add(item);
                    }
                }
                return StubServer.ok(stations);
            }
        });
        StubServer.api("Map/GetMetroAtm", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                List<JsonObject> found = new ArrayList<JsonObject>();
                // Id defaults to -1, so without it, or with an unknown id, station is null and the
                // list stays empty.
                JsonObject station = station(StubServer.intParam(call, "Id", -1));
                if (station != null) {
                    double lat = station.get("Lat").getAsDouble();
                    double lon = station.get("Lon").getAsDouble();
                    for (JsonObject atm : atms(StubServer.intParam(call, "Filter", 0))) {
                        // ATMs belong to the station by equal Metro name, not by nearness; the
                        // distance is then measured from the station's own coordinates.
                        if (atm.get("Metro").getAsString().equals(station.get("Name").getAsString())) {
                            found.add(answer(atm, km(lat, lon, atm)));
                        }
                    }
                    sortByDistance(found);
                }
                return StubServer.ok(found);
            }
        });
    }

    /** The seed's ATMs having every bit of the filter. */
    private static List<JsonObject> atms(int filter) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement element : StubServer.array(StubServer.seed(), "Atms")) {
            JsonObject atm = element.getAsJsonObject();
            // Bits 5 (round the clock and cash out) with filter 4 gives 4 and is kept; with filter
            // 6 it gives 4, not 6, and is dropped.
            if ((atm.get("Bits").getAsInt() & filter) == filter) {
                out.add(atm);
            }
        }
        return out;
    }

    private static JsonObject station(int id) {
        for (JsonElement element : StubServer.array(StubServer.seed(), "MetroStations")) {
            if (element.getAsJsonObject().get("Id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** Bank, address or metro contain the (lower-case) text. */
    private static boolean matches(JsonObject atm, String text) {
        for (String key : new String[]{"Bank", "Address", "Metro"}) {
            if (atm.get(key).getAsString().toLowerCase(Locale.ROOT).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** An ATM as the app reads it, with its distance in km. */
    private static JsonObject answer(JsonObject atm, double distance) {
        JsonObject item = new JsonObject();
        // Keys are added in this order, with Distance between Metro and Time, so the JSON object
        // lists them in that order.
        for (String key : new String[]{"Id", "Bank", "Address", "Curr", "Ops", "Metro"}) {
            item.add(key, atm.get(key));
        }
        item.addProperty("Distance", distance);
        for (String key : new String[]{"Time", "Lat", "Lon"}) {
            item.add(key, atm.get(key));
        }
        return item;
    }

    private static void sortByDistance(List<JsonObject> atms) {
        Collections.sort(atms, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                // Nearest first; Collections.sort is stable, so ATMs at equal distance keep their
                // seed order.
                return Double.compare(a.get("Distance").getAsDouble(), b.get("Distance").getAsDouble());
            }
        });
    }

    /** Great-circle distance from the point to the ATM in km, to the metre. */
    private static double km(double lat, double lon, JsonObject atm) {
        double lat2 = Math.toRadians(atm.get("Lat").getAsDouble());
        double lat1 = Math.toRadians(lat);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(atm.get("Lon").getAsDouble() - lon);
        // Haversine formula: h is the squared half-chord, and 2·R·asin(√h) with R = 6371 km is the
        // arc length.
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Rounds to metres: 1.23456 km becomes 1234.56, rounds to 1235 and comes back as 1.235.
        return Math.round(2 * 6371.0 * Math.asin(Math.sqrt(h)) * 1000) / 1000.0;
    }

    private static double number(StubServer.Call call, String name) {
        try {
            // A missing parameter makes parseDouble throw NullPointerException, and bad text makes
            // it throw NumberFormatException; both are RuntimeExceptions and give 0, so a request
            // with neither Latitude nor Longitude counts as unlocated.
            return Double.parseDouble(call.param(name));
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
