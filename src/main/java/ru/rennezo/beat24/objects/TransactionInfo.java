/*
 * Holds the opening and closing balances with the income and outcome totals, each named for its
 * JSON key through Gson.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.annotations.SerializedName;

public class TransactionInfo {
    @SerializedName("ClosingBalance")
    public double closingBalance;
    @SerializedName("Income")
    public double income;
    @SerializedName("OpeningBalance")
    public double openingBalance;
    @SerializedName("Outcome")
    public double outcome;

    /**
     * Parameters follow alphabetical order, with the closing balance first.
     */
    public TransactionInfo(double closingBalance, double income, double openingBalance, double outcome) {
        this.closingBalance = closingBalance;
        this.income = income;
        this.openingBalance = openingBalance;
        this.outcome = outcome;
    }
}
