/*
 * Loads transactions into local storage by walking backward one month at a time from the present.
 * onHandleIntent picks a lower bound from the stored last-sync time or the profile date. For each
 * month window it fetches transactions through ApiCommands, parses them with Gson and saves each
 * item. After each window it writes the window start and a running month count to the lastSync
 * preferences, and the next run reads both to decide where to stop.
 */
package ru.rennezo.beat24.dashboard.cashflow;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.objects.ResponseGeneric;
import ru.rennezo.beat24.objects.TransactionObject;

public class CashFlowService extends IntentService {

    public SimpleDateFormat format = new SimpleDateFormat("yyyy.M.d");

    public CashFlowService() {
        super("CashFlowService");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Calendar to = Calendar.getInstance();
        Calendar from = Calendar.getInstance();

        SharedPreferences sPref = getSharedPreferences("lastSync", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        long lastSync = sPref.getLong("time", 0);
        SharedPreferences profilePrefs = getSharedPreferences("profile", MODE_PRIVATE);

        // With no stored sync time, the walk goes back to the profile date, or to a fixed fallback
        // when the profile has none.
        if (lastSync == 0) {
            from.setTimeInMillis(profilePrefs.getLong("date", 631152000000L));
        } else {
            from.setTimeInMillis(lastSync);
        }

        Calendar currentMonth = Calendar.getInstance();
        currentMonth.setTimeInMillis(to.getTimeInMillis());

        // When the month gap between the profile date and the last sync differs from the stored
        // month count, the lower bound is reset to the profile date.
        if (monthsBetween(new Date(profilePrefs.getLong("date", 631152000000L)), new Date(lastSync))
                != sPref.getInt("monthCount", 0)) {
            from.setTimeInMillis(profilePrefs.getLong("date", 631152000000L));
        }

        currentMonth.add(Calendar.MONTH, -1);

        try {
            // Each pass fetches one window from currentMonth to to, then moves both back a month.
            // For example, on a run mid-June the first window runs from the same day in May up to
            // now.
            while (currentMonth.getTimeInMillis() >= from.getTimeInMillis()) {
                String response = ApiCommands.getAllTransactions(format.format(currentMonth.getTime())
                        , format.format(to.getTime()));

                Gson gson = new Gson();
                ResponseGeneric<List<TransactionObject>> r = gson.fromJson(response, new TypeToken<ResponseGeneric<List<TransactionObject>>>() {
                }.getType());

                Log.d("GetAllTransactionsSize", r.items.size() + "");

                for (TransactionObject p : r.items) {
                    p.save(this);
                }

                // Progress is written after every window, so windows finished before an exception
                // stay recorded.
                ed.putLong("time", currentMonth.getTimeInMillis());
                ed.putInt("monthCount", sPref.getInt("monthCount", 0) + 1);
                ed.apply();

                currentMonth.add(Calendar.MONTH, -1);
                to.add(Calendar.MONTH, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts calendar months from b to a and ignores days. For example, a in March of one year and
     * b in January of the year before give 12 + 2 = 14, and an a earlier than b gives a negative
     * result.
     */
    public static int monthsBetween(Date a, Date b) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(a);
        int monthA = cal.get(Calendar.MONTH);
        int yearA = cal.get(Calendar.YEAR);
        cal.setTime(b);
        int monthB = cal.get(Calendar.MONTH);
        int yearB = cal.get(Calendar.YEAR);
        return (yearA - yearB) * 12 + (monthA - monthB);
    }


}
