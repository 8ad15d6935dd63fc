package ru.rennezo.beat24.objects.affairs.currency;

import com.google.gson.annotations.SerializedName;

/**
 * Same keys as DebitAccount in a different order. Gson matches by name, so the order has no
 * effect.
 */
public class CreditAccount {

    @SerializedName("Id")
    public int id;

    @SerializedName("Balance")
    public double balance;

    @SerializedName("Currency")
    public String currency;

    @SerializedName("Number")
    public String number;

    @SerializedName("Name")
    public String name;

    @SerializedName("RefNumber")
    public String refNumber;

}
