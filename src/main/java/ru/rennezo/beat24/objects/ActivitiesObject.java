/*
 * Holds one activity entry, read from an org.json object or built field by field. The JSON
 * constructor reads the keys in a fixed order and catches JSONException. A missing key therefore
 * leaves that field and all later ones at their defaults (0 or null) rather than failing.
 */
package ru.rennezo.beat24.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesObject {

    int id;
    String header;
    String description;
    int type;
    double time;
    int counter;
    String currency;

    public String getCurrency()
    {
        return currency;
    }

    public ActivitiesObject(JSONObject object) {

        try {
            id = object.getInt("Id");
            header = object.getString("Header");
            description = object.getString("Description");
            type = object.getInt("Type");
            time = object.getDouble("Time");
            counter = object.getInt("Counter");
            // Read last, so an entry without "Currency" still keeps every other field.
            currency=object.getString("Currency");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ActivitiesObject(int id, String header, String description, int type, double time, int counter, String currency) {
        this.id = id;
        this.header = header;
        this.description = description;
        this.type = type;
        this.time = time;
        this.counter = counter;
        this.currency=currency;

    }

    public int getId() {
        return id;
    }

    public String getHeader() {
        return header;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public double getTime() {
        return time;
    }

    public int getCounter() {
        return counter;
    }

}
