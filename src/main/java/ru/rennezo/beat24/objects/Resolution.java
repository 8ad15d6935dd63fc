/*
 * Reads a resolution record from an org.json object: the resolve time, an optional RateUp flag and
 * the details of the ResolvedBy person. Getters expose the results, and parse failures are printed
 * rather than thrown.
 */
package ru.rennezo.beat24.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Resolution {

    int role;
    long dataResolved;
    String id;
    String avatar;
    String name;
    String lastName;
    String companyTitle;
    boolean rateUp;

    public Resolution(JSONObject data) {
        try {
            // DateResolved is required. If it is missing, the outer catch skips every later read,
            // so all fields stay at their defaults.
            this.dataResolved = data.getLong("DateResolved");
            try {//если ответ не содержит данное поле, вернется ошибка
                // When RateUp is missing, rateUp stays false and the remaining fields still parse.
                this.rateUp = data.getBoolean("RateUp");
            } catch (JSONException je) {
                je.printStackTrace();
            }
            // The ResolvedBy reads run in order. The first missing key stops the rest, so later
            // fields stay null or 0 while earlier ones keep their values.
            this.companyTitle = data.getJSONObject("ResolvedBy").getString("CompanyTitle");
            this.id = data.getJSONObject("ResolvedBy").getString("Id");
            this.avatar = data.getJSONObject("ResolvedBy").getString("Avatar");
            this.name = data.getJSONObject("ResolvedBy").getString("Name");
            this.lastName = data.getJSONObject("ResolvedBy").getString("LastName");
            this.role = data.getJSONObject("ResolvedBy").getInt("Role");

        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    /**
     * Returns the stored long widened to a double.
     */
    public double getDataResolved() {
        return dataResolved;
    }

    public String getCompanyTitle() {
        return companyTitle;
    }

    public String getId() {
        return id;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public String getLastName() {
        return lastName;
    }

    public int getRole() {
        return role;
    }

    public boolean getRateUp() {
        return rateUp;
    }
}
