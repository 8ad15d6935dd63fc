package ru.rennezo.beat24.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Объекты и подклассы для хранения даннных
 * 
 */
public abstract class DataObject {

    /**
     * Shared description/value pair read from "Description" and "Value"; subclasses add toJson and
     * toString.
     */
    @SerializedName("Description")
    public String description;

    @SerializedName("Value")
    public String value;
}
