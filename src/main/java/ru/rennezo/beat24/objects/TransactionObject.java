/*
 * Holds one account transaction, parsed by Gson from JSON and stored as a row of the Transactions
 * content provider table. fromJson and fromCursor build instances, toContentValues and save write
 * them, and listFromCursor collects the remaining rows of a cursor. The key written to the Id
 * column is built from several fields rather than taken from the JSON, and fromCursor reads it
 * back into uniqueId.
 */
package ru.rennezo.beat24.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ru.rennezo.beat24.provider.Contract;

public class TransactionObject {
    @SerializedName("Amount")
    public double amount;
    @SerializedName("CounterpartAccountNumber")
    public String counterpartAccountNumber;
    @SerializedName("CounterpartName")
    public String counterpartName;
    @SerializedName("Details")
    public String details;
    @SerializedName("DocDate")
    public double docDate;
    @SerializedName("Currency")
    public String currency;
    @SerializedName("AccountId")
    public String accountId;
    @SerializedName("DocNumber")
    public String docNumber;

    /**
     * Filled only from the Id column by fromCursor; toContentValues does not read it and writes a
     * freshly built key instead.
     */
    @Expose
    String uniqueId;

    public static TransactionObject fromJson(String json) {
        return  new Gson().fromJson(json, TransactionObject.class);
    }


    /**
     * Matches on amount, docDate, docNumber, counterpartName and details, with two nulls counting
     * as equal; account number, currency, accountId and uniqueId are ignored. The doubles are
     * compared with ==, so they must be exactly equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result=false;
        if (o instanceof TransactionObject){
            boolean r=true;
            TransactionObject tr=(TransactionObject)o;
            if ((amount == tr.amount)&& (docDate == tr.docDate)){
                if (docNumber==null){
                    r=tr.docNumber==null;
                } else {
                    r=docNumber.equals(tr.docNumber);
                }
                if (r) {
                    if (counterpartName == null) {
                        r = tr.counterpartName == null;
                    } else {
                        r = counterpartName.equals(tr.counterpartName);
                    }
                    if (r) {
                        if (details == null) {
                            r = tr.details == null;
                        } else {
                            r = details.equals(tr.details);
                        }
                        result=r;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the current row without moving the cursor, so the caller must position it first; a
     * null cursor throws a NullPointerException.
     */
    public static TransactionObject fromCursor(Cursor cursor) {
        TransactionObject transactionObject = new TransactionObject();
        transactionObject.amount = cursor.getDouble(cursor.getColumnIndex("Amount"));
        transactionObject.counterpartAccountNumber = cursor.getString(cursor.getColumnIndex("CounterpartAccountNumber"));
        transactionObject.counterpartName = cursor.getString(cursor.getColumnIndex("CounterpartName"));
        transactionObject.details = cursor.getString(cursor.getColumnIndex("Details"));
        transactionObject.docDate = cursor.getDouble(cursor.getColumnIndex("DocDate"));
        transactionObject.currency = cursor.getString(cursor.getColumnIndex("Currency"));
        transactionObject.accountId = cursor.getString(cursor.getColumnIndex("AccountId"));
        transactionObject.docNumber = cursor.getString(cursor.getColumnIndex("DocNumber"));
        transactionObject.uniqueId = cursor.getString(cursor.getColumnIndex("Id"));
        return transactionObject;
    }

    /**
     * synchronized locks only this instance, so saves of different objects can still run at the
     * same time; a null context is skipped without error.
     */
    public synchronized void save(Context context) {
        if (context != null) {
            context.getContentResolver().insert(Contract.Transactions.CONTENT_URI, toContentValues());

        }
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("Amount", amount);
        cv.put("CounterpartAccountNumber", counterpartAccountNumber);
        cv.put("CounterpartName", counterpartName);
        cv.put("Details", details);
        cv.put("DocDate", docDate);
        cv.put("AccountId", accountId);
        cv.put("Currency", currency);
        cv.put("DocNumber", docNumber);
        // Builds the row key by joining the date, amount, name and document number as text with no
        // separators. For docDate 20.0, amount 100.5, counterpartName Shop and docNumber 7 the key
        // is 20.0100.5Shop7, and a null name or number becomes the text null. Details, currency
        // and accountId take no part.
        cv.put("Id", "" + docDate + amount + counterpartName + docNumber);
        return cv;
    }

    /**
     * Returns null for a null or closed cursor and an empty list when no rows remain. Iteration
     * continues from the cursor's current position, so rows already passed are skipped, and the
     * cursor is left open for the caller.
     */
    public static ArrayList<TransactionObject> listFromCursor(Cursor data) {
        ArrayList<TransactionObject> transactionObjects = null;
        if (data!=null && !data.isClosed()){
            transactionObjects = new ArrayList<>();
            while (data.moveToNext()){
                TransactionObject o = fromCursor(data);
                transactionObjects.add(o);
            }
        }
        return transactionObjects;
    }
}
