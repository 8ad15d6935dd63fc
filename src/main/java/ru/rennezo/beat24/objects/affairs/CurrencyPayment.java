/*
 * Holds a short view of a currency payment as Gson reads it: id, amount, counterparty name,
 * document date as a double, description and sign status.
 */
package ru.rennezo.beat24.objects.affairs;

import com.google.gson.annotations.SerializedName;

public class CurrencyPayment {

    @SerializedName("Id")
    public int id;

    @SerializedName("Amount")
    public double amount;

    @SerializedName("CorrFullname")
    public String corrFullname;

    @SerializedName("DocDate")
    public double docDate;

    @SerializedName("Description")
    public String description;

    @SerializedName("SignStatus")
    public String signStatus;

}
