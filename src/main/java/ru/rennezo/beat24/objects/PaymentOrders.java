/*
 * Summary of one payment order that Gson reads from and writes to JSON. toString gives that JSON.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class PaymentOrders {

    @SerializedName("Id")
    public int id;

    @SerializedName("Description")
    public String description;

    @SerializedName("Amount")
    public double amount;

    @SerializedName("Currency")
    public String currency;

    /**
     * DateCreated is read as a double here, unlike the long in Payment.
     */
    @SerializedName("DateCreated")
    public double ts;

    @SerializedName("SignStatus")
    public String signStatus;

    @SerializedName("Status")
    public String status;

    @SerializedName("CorrFullname")
    public String name;

    public static PaymentOrders fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, PaymentOrders.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Delegates to Object.equals, so two orders are equal only when they are the same instance.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
