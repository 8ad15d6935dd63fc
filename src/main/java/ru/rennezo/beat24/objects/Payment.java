/*
 * Gson-filled holder for one payment record: account and correspondent details, bank data, tax
 * fields, amount, statuses and notification settings. It has no methods, so every use of these
 * fields happens in other classes.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Stored payment as returned by the server. amount is a double, as accBalance is.
 */
public class Payment {

    @SerializedName("Id")
    public int id;

    /**
     * An int here, while NewPayment sends AccId as a String.
     */
    @SerializedName("AccId")
    public int accID;

    @SerializedName("CorrAccId")
    public String corrAccId;

    @SerializedName("AccNumber")
    public String accNumber;

    @SerializedName("CorrAccNumber")
    public String corrAccNumber;

    @SerializedName("AccBalance")
    public double accBalance;

    @SerializedName("CorrBankName")
    public String corrBankName;

    @SerializedName("CorrBankBik")
    public String corrBankBik;

    @SerializedName("CorrBankPlace")
    public String corrBankPlace;

    @SerializedName("Currency")
    public String currency;

    @SerializedName("AccName")
    public String accName;

    @SerializedName("CorrType")
    public String corrType;

    @SerializedName("CorrFullname")
    public String corrFullName;

    @SerializedName("CorrInn")
    public String corrInn;

    @SerializedName("CorrKpp")
    public String corrKpp;

    @SerializedName("Uin")
    public String uin;

    @SerializedName("Kbk")
    public String kbk;

    @SerializedName("Okato")
    public String okato;

    @SerializedName("Ground")
    public String ground;

    @SerializedName("Tax1")
    public String tax1;

    @SerializedName("TaxDocNum")
    public String taxDocNum;

    @SerializedName("TaxDocDate")
    public String taxDocDate;

    @SerializedName("TaxType")
    public String taxType;

    @SerializedName("Tax2")
    public String tax2;

    @SerializedName("Tax3")
    public String tax3;

    @SerializedName("Description")
    public String description;

    @SerializedName("NdsText")
    public String ndsText;

    @SerializedName("Amount")
    public double amount;

    /**
     * Text here, although NewPayment sends NdsType as an int.
     */
    @SerializedName("NdsType")
    public String ndsType;

    /**
     * Read as a long here, while PaymentOrders reads the same DateCreated key as a double.
     */
    @SerializedName("DateCreated")
    public long dateCreated;

    @SerializedName("Status")
    public String status;

    @SerializedName("SignStatus")
    public String signStatus;

    @SerializedName("NotificationText")
    public String notificationText;

    @SerializedName("NotificationEmail")
    public String notificationEmail;
}
