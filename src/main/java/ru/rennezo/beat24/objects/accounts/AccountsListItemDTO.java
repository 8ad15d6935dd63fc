/*
 * Holds one entry of an accounts list as Gson reads it, with the id kept as a long and the balance
 * as a double.
 */
package ru.rennezo.beat24.objects.accounts;

import com.google.gson.annotations.SerializedName;

public class AccountsListItemDTO {

    @SerializedName("Currency")
    public String currency;

    @SerializedName("Name")
    public String name;

    @SerializedName("RefNumber")
    public String refNumber;

    @SerializedName("Number")
    public String number;

    @SerializedName("Balance")
    public double balance;

    @SerializedName("Id")
    public long id;

}
