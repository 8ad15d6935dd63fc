/*
 * Holds one account's details as Gson fills them from JSON by each field's SerializedName key:
 * Balance, Blocked and Available amounts, identifiers, bank code, currency, and a StartDate kept
 * as a long.
 */
package ru.rennezo.beat24.objects.accounts;

import com.google.gson.annotations.SerializedName;

public class AccountInfoObject {

    @SerializedName("Balance")
    public double balance;

    @SerializedName("Blocked")
    public double blocked;

    @SerializedName("Available")
    public double available;

    @SerializedName("Name")
    public String name;

    @SerializedName("Number")
    public String number;

    @SerializedName("SafeNumber")
    public String safeNumber;

    @SerializedName("Id")
    public int id;

    @SerializedName("Bik")
    public String bik;

    @SerializedName("Currency")
    public String currency;

    @SerializedName("StartDate")
    public long startDate;

}
