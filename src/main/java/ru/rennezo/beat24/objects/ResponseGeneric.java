/*
 * Generic response wrapper: a success flag plus a result payload of type E. Gson fills the payload
 * only when given the full parameterized type.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.annotations.SerializedName;

public class ResponseGeneric<E> {

    @SerializedName("success")
    public boolean success;

    @SerializedName("result")
    public E items;
}
