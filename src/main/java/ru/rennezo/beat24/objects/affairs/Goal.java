/*
 * Holds a goal entry as Gson reads it, with its creation time in the field named time and a Passed
 * flag with its own date.
 */
package ru.rennezo.beat24.objects.affairs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Goal {

    @SerializedName("Title")
    public String title;

    @SerializedName("Text")
    public String text;

    @SerializedName("DateCreated")
    public double time;

    @SerializedName("Type")
    public String type;

    @SerializedName("Passed")
    public boolean passed;

    @SerializedName("DatePassed")
    public double datePassed;

    @SerializedName("Ticks")
    public String ticks;

    /**
     * With no SerializedName, Gson binds this field to the JSON key id.
     */
    @Expose
    int id=283585258;

}
