/*
 * Gson-mapped ndsType entry with an id, description, caption, a rate held as text, and the
 * NdsInAmount and NdsNo flags.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.annotations.SerializedName;

public class NdsObject {

    @SerializedName("Id")
    public int id;

    @SerializedName("Description")
    public String description;

    @SerializedName("Caption")
    public String caption;

    @SerializedName("NdsRate")
    public String ndsRate;

    @SerializedName("NdsInAmount")
    public boolean ndsInAmount;

    @SerializedName("NdsNo")
    public boolean ndsNo;

}
