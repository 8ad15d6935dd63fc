/*
 * Named entry with an id and a list of Atm objects, converted to and from JSON by Gson. atms has
 * no @SerializedName, so it uses the key atms.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Metro {

    @SerializedName("Id")
    public int id;

    @SerializedName("Name")
    public String name;

    @Expose
    public List<Atm> atms;

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static Metro fromJson(String json) {
        return new Gson().fromJson(json, Metro.class);
    }

}
