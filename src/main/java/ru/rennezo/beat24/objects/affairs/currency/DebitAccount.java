package ru.rennezo.beat24.objects.affairs.currency;

import com.google.gson.annotations.SerializedName;

/**
 * Same keys as CreditAccount. Gson matches by name, not by position.
 */
public class DebitAccount {

    @SerializedName("Name")
    public String name;

    @SerializedName("RefNumber")
    public String refNumber;

    @SerializedName("Number")
    public String number;

    @SerializedName("Balance")
    public double balance;

    @SerializedName("Currency")
    public String currency;

    @SerializedName("Id")
    public int id;

}
