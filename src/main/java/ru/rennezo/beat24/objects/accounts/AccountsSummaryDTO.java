/*
 * Holds the Total, Own and Overdraft sums plus the AccountObject entries that Gson reads from the
 * Accounts array.
 */
package ru.rennezo.beat24.objects.accounts;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccountsSummaryDTO {

    @SerializedName("Total")
    public double total;

    @SerializedName("Own")
    public double own;

    @SerializedName("Overdraft")
    public double overdraft;

    @SerializedName("Accounts")
    public List<AccountObject> accounts;

}
