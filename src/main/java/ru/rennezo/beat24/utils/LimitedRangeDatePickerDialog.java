package ru.rennezo.beat24.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * DatePickerDialog whose picker offers only the days from minDate to maxDate (both included).
 */
public class LimitedRangeDatePickerDialog extends DatePickerDialog {

    /**
     * @param monthOfYear zero-based, as in Calendar
     */
    public LimitedRangeDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
                                        int dayOfMonth, Calendar minDate, Calendar maxDate) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        DatePicker picker = getDatePicker();
        // The maximum first, then the minimum, each at the edge of its day, so the whole first
        // and last day stay selectable whatever time of day the calendars hold.
        picker.setMaxDate(endOfDay(maxDate));
        picker.setMinDate(startOfDay(minDate));
    }

    private static long startOfDay(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long endOfDay(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }
}
