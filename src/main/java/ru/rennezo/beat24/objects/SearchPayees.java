/*
 * One payee search result, holding an id, title, type and transfer flag, converted to and from
 * JSON by Gson. The Type key is read into corrType.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class SearchPayees {

    @SerializedName("Id")
    public int id;

    @SerializedName("Title")
    public String title;

    @SerializedName("Type")
    public String corrType;

    @SerializedName("IsTransfer")
    public boolean isTransfer;

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static SearchPayees fromJson(String json) {
        return new Gson().fromJson(json, SearchPayees.class);
    }

}
