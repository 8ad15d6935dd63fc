/*
 * Prints one-month date ranges, newest first, starting from now and stepping back a month at a
 * time. It stops once a range's start falls before the fixed millisecond floor in syncStatBT.
 */
package ru.rennezo.beat24.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TestClass {

	public static void main(String[] args) {
		Calendar endCal = Calendar.getInstance();
		Calendar startCal = Calendar.getInstance();
		long syncStatBT = 631152000000L;
		SimpleDateFormat sdfStatsFr = new SimpleDateFormat("yyyy.M.d");
		
		Calendar tempCal = Calendar.getInstance();
		
		startCal.setTimeInMillis(syncStatBT);
		tempCal.setTimeInMillis(endCal.getTimeInMillis());
		tempCal.add(Calendar.MONTH, -1);

		// tempCal and endCal stay exactly one month apart and move back together, so each range
		// ends on the date where the range printed before it began.
		while (tempCal.getTimeInMillis() >= startCal.getTimeInMillis()) {
			System.out.println(sdfStatsFr.format(tempCal.getTime()) + " - "
					+ sdfStatsFr.format(endCal.getTime()));
			
			tempCal.add(Calendar.MONTH, -1);
			endCal.add(Calendar.MONTH, -1);
		}
	}

}
