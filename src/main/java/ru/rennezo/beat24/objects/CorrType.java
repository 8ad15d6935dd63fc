/*
 * Description and value pair mapped by Gson from the DataObject fields; toString returns only the
 * description, so the value never shows as text.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.Gson;

public class CorrType extends DataObject {

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static CorrType fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, CorrType.class);
    }

    public String toString() {
        return description;
    }
}
