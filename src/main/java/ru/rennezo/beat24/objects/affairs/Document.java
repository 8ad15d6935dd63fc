/*
 * Holds a document entry as Gson reads it. Gson's UUID adapter parses the Id string, so a
 * malformed id makes the whole parse fail.
 */
package ru.rennezo.beat24.objects.affairs;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class Document {

    @SerializedName("Id")
    public UUID id;

    @SerializedName("Title")
    public String title;

    @SerializedName("Description")
    public String description;

    @SerializedName("DateCreated")
    public double dateCreated;

    @SerializedName("Ticks")
    public String ticks;

}
