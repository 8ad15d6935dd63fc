/*
 * DataObject subclass that converts to and from JSON with Gson and uses its inherited description
 * as its string form.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.Gson;

public class NdsType extends DataObject {

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static NdsType fromJson(String json) {
        return new Gson().fromJson(json, NdsType.class);
    }

    @Override
    public String toString() {
        return description;
    }
}
