/*
 * Description and value pair from DataObject, serialized with a plain Gson. toString puts the
 * value first, so value "01" with description "Rent" gives "01 - Rent".
 */
package ru.rennezo.beat24.objects;

import com.google.gson.Gson;

public class GroundType extends DataObject {

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static GroundType fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, GroundType.class);
    }

    public String toString() {
        return value + " - " + description;
    }
}
