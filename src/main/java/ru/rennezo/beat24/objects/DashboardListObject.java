/*
 * Reads one dashboard entry from an org.json object: id, amount, company name from "Name", avatar,
 * creation time, currency and description. JSONException is caught, so a missing key leaves that
 * field and the ones after it at their defaults.
 */
package ru.rennezo.beat24.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardListObject {

    int id;
    double amount;
    String companyName;
    String avatar;
    long time;
    int currency;
    String description;

    public String getCompanyName() {
        return companyName;
    }

    public long getTime() {
        return time;
    }

    public String getAvatar() {
        return avatar;
    }

    public double getAmount() {
        return amount;
    }

    public int getId() {
        return id;
    }

    public int getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public DashboardListObject(JSONObject object) {

        try {
            id = object.getInt("Id");
            amount = object.getDouble("Amount");
            companyName = object.getString("Name");
            avatar = object.getString("Avatar");
            time = object.getLong("DateCreated");
            // Currency is read here as an integer code, unlike the string currency used by the
            // affairs classes.
            currency = object.getInt("Currency");
            description = object.getString("Description");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
