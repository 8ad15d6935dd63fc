/*
 * Holds a notification as Gson reads it: id, title, text, creation time stored as time, the
 * closing date and the IsClosed flag.
 */
package ru.rennezo.beat24.objects.affairs;

import com.google.gson.annotations.SerializedName;

public class Notification {

    @SerializedName("Id")
    public int id;

    @SerializedName("Title")
    public String title;

    @SerializedName("Text")
    public String text;

    @SerializedName("DateCreated")
    public double time;

    @SerializedName("DateClosed")
    public double dateClosed;

    @SerializedName("Ticks")
    public String ticks;

    @SerializedName("IsClosed")
    public boolean isClosed;

}
