/*
 * Turns timestamped balance records into a chart series that spans a start–end range given in
 * seconds. Gaps and the stretch up to the end are filled with synthetic entries, and some entries
 * are flagged as dots. Each builder sorts the caller's list in place and walks two Calendars: one
 * follows the current record and the other is a fill cursor. Both feed a fresh result list.
 * GraphData holds one record, orders and compares by its seconds timestamp, and sums income,
 * outcome and balance through add. It is parsed from a JSON object whose keys are timestamps.
 */
package ru.rennezo.beat24.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.rennezo.beat24.log.EMP;

public class GraphUtils {

    private static final String LOG_TAG = GraphUtils.class.getSimpleName();

	public enum SCALE {
		MONTH, WEEK, DAY
	}

	/**
	 * Null or empty input gives an empty list. Otherwise an optional leading fill runs first, then
	 * DAY emits one entry per day and MONTH or WEEK group records into one entry per period.
	 */
	public static List<GraphData> scale(SCALE scale, List<GraphData> graphDatas, long start, long end) {
        EMP.d(LOG_TAG, "scale(type: " + scale + ", input size: " + (graphDatas != null ? graphDatas.size() : null) + ", start date: " + new Date(TimeUnit.SECONDS.toMillis(start)) + ", end date: " + new Date(TimeUnit.SECONDS.toMillis(end)));
        ArrayList<GraphData> result;
        if (graphDatas == null || graphDatas.size() == 0) {
            result = new ArrayList<GraphData>();
        } else {
            result = new ArrayList<GraphData>();
            // Sorting puts the earliest record at index 0, which the leading fill and every
            // forward gap walk rely on. The caller's list is reordered.
            Collections.sort(graphDatas);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(graphDatas.get(0).getMs());
			Calendar c = Calendar.getInstance();
            c.setTimeInMillis(TimeUnit.SECONDS.toMillis(start));
			// The leading fill runs only when start precedes the earliest record, and its entries
			// keep the default zero balance. For example, with start on Jan 3 and the first record
			// on Mar 10, MONTH adds entries for Jan 3 and Feb 3, both dotted.
			if (c.getTimeInMillis() < calendar.getTimeInMillis()) {
                EMP.d(LOG_TAG, "generate fake data for period " + c.getTime().toString() + " : " + calendar.getTime().toString());
				if (scale == SCALE.DAY) {
					while (c.getTimeInMillis() < calendar.getTimeInMillis()) {
                        GraphData gd = new GraphData(TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis()));
						result.add(gd);
						c.add(Calendar.DAY_OF_MONTH, 1);
					}
				} else if (scale == SCALE.MONTH) {
					while (c.getTimeInMillis() < calendar.getTimeInMillis()) {
                        GraphData gd = new GraphData(TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis()));
						gd.isDot = true;
						result.add(gd);
						c.add(Calendar.MONTH, 1);
					}
				} else if (scale == SCALE.WEEK) {
					while (c.getTimeInMillis() < calendar.getTimeInMillis()) {
                        GraphData gd = new GraphData(TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis()));
						// calendar still holds the first record here, so every filler week whose
						// month differs from that record's month gets a dot.
						gd.isDot = c.get(Calendar.MONTH) != calendar.get(Calendar.MONTH);
						result.add(gd);
						c.add(Calendar.WEEK_OF_YEAR, 1);
					}
				}
			}

			if (scale == SCALE.DAY) {
				// заполняем пропущенные дни последним балансом
				c.setTimeInMillis(calendar.getTimeInMillis());
				// lastBalance is what each filler day repeats until the next real record replaces
				// it.
				double lastBalance = graphDatas.get(0).balance;
				for (int i = 0; i < graphDatas.size(); i++) {
					GraphData graphData = graphDatas.get(i);
					calendar.setTimeInMillis(graphData.getMs());
					// On the first pass c equals the first record, so adding one day makes
					// dayBefore false and the record goes in with no filler. For example, records
					// on the 1st (balance 10) and the 4th (balance 15) yield fillers on the 2nd
					// and 3rd with balance 10.
					c.add(Calendar.DAY_OF_YEAR, 1);
					while (dayBefore(c, calendar)) {
						GraphData gd = new GraphData(TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis()));
						gd.balance = lastBalance;
						result.add(gd);
						c.add(Calendar.DAY_OF_YEAR, 1);
					}
					result.add(graphData);
					lastBalance = graphData.balance;
					// Resetting c to the record means fillers keep that record's clock time, and
					// two records on the same day produce no filler between them.
					c.setTimeInMillis(graphData.getMs());
				}
				c.setTimeInMillis(calendar.getTimeInMillis());
				c.add(Calendar.DAY_OF_YEAR, 1);
				// доращиваем оставшиеся данные
				calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(end));
				// The trailing fill stops before end's own day, because dayBefore is strict.
				while (dayBefore(c, calendar)) {
					GraphData gd = new GraphData(TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis()));
					gd.balance = lastBalance;
					result.add(gd);
					c.add(Calendar.DAY_OF_YEAR, 1);
				}
                EMP.d(LOG_TAG, "scale result: " + scale + ", size: " + result.size() + ", " + Arrays.toString(result.toArray()));
				// Index i flags entry i+1, so dots land on indices 1, 7, 14, 21 and so on. The
				// bound size-1 keeps i+1 in range.
				for (int i = 0; i < result.size() - 1; i++) {
					if (i == 0 || (i + 1) % 7 == 0) {
						result.get(i + 1).isDot = true;
					}
				}
			} else {
				// нужно учесть начальную дату в последующих периодах
				c.setTimeInMillis(TimeUnit.SECONDS.toMillis(start));
				// With fewer than two records the input is copied unchanged, with no grouping and
				// no trailing fill.
				if (graphDatas.size() < 2) {
					result.addAll(graphDatas);
				} else {
					// summData accumulates the open period, starting as a clone of the first
					// record, and lastAddedSum is the group most recently appended. lastBalance
					// feeds the fillers.
					GraphData lastAddedSum = null;
					double lastBalance = 0;
					calendar.setTimeInMillis(graphDatas.get(0).getMs());
					GraphData summData = graphDatas.get(0).clone();
					int month = calendar.get(Calendar.MONTH);
					int year = calendar.get(Calendar.YEAR);
					int week = calendar.get(Calendar.WEEK_OF_YEAR);
					int newMonth = calendar.get(Calendar.MONTH);
					int newYear = calendar.get(Calendar.YEAR);
					int newWeek = calendar.get(Calendar.WEEK_OF_YEAR);
					for (int i = 1; i < graphDatas.size(); i++) {
						// These are read before calendar moves, so month, year and week describe
						// the previous record's period and the newX values describe the current
						// one.
						month = calendar.get(Calendar.MONTH);
						year = calendar.get(Calendar.YEAR);
						week = calendar.get(Calendar.WEEK_OF_YEAR);
						GraphData graphData = graphDatas.get(i);
						calendar.setTimeInMillis(graphData.getMs());
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						if (scale == SCALE.MONTH) {
							// Moving to day 1 makes the month gap loop below stop at the current
							// record's month rather than at its exact day.
							calendar.set(Calendar.DAY_OF_MONTH, 1);
						}
						newMonth = calendar.get(Calendar.MONTH);
						newYear = calendar.get(Calendar.YEAR);
						newWeek = calendar.get(Calendar.WEEK_OF_YEAR);
						// A period closes on a month or year change, or at the last index. The
						// record at index i is not summed into the closed group; it starts the
						// next one.
						if (scale == SCALE.MONTH && (newMonth != month || newYear != year || i == graphDatas.size() - 1)) {
							// нарисовать точку
							if (result.size() > 0 && lastAddedSum != null && !lastAddedSum.equals(graphDatas.get(i - 1))) {
								summData.balance = graphDatas.get(i - 1).balance;
		                        summData.ts = graphDatas.get(i - 1).ts;
							} else if (lastAddedSum == null) {
								summData.balance = graphDatas.get(i - 1).balance;
								summData.ts = graphDatas.get(i - 1).ts;
							}
							summData.isDot = true;
	                        EMP.d(LOG_TAG, "1. add: " + new Date(summData.getMs()).toString());
							result.add(summData);
							lastBalance = summData.balance;
							lastAddedSum = summData;
							// The cursor goes to day 1 of the closed month plus one month and
							// fills each whole month before the current record's month. For
							// example, closing March with the next record in June adds April 1 and
							// May 1, without dots.
							c.set(year, month, 1);
							c.set(Calendar.HOUR_OF_DAY, 0);
							c.set(Calendar.MINUTE, 0);
							c.add(Calendar.MONTH, 1);
							while (dayBefore(c, calendar)) {
	                            EMP.d(LOG_TAG, "scale: " + scale + ", add: " + c.getTime().toString() + ", before: " + calendar.getTime().toString());
								GraphData gd = new GraphData(TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis()));
								gd.balance = lastBalance;
	                            EMP.d(LOG_TAG, "2. add: " + c.getTime().toString());
								result.add(gd);
								c.add(Calendar.MONTH, 1);
							}
							summData = graphData.clone();
						} else if (scale == SCALE.WEEK && (newYear != year || newWeek != week || i == graphDatas.size() - 1)) {
							// нарисовать точку
							if (result.size() > 0 && lastAddedSum != null && !lastAddedSum.equals(graphDatas.get(i - 1))) {
								summData.balance = graphDatas.get(i - 1).balance;
								summData.ts = graphDatas.get(i - 1).ts;
							} else if (lastAddedSum == null) {
								summData.balance = graphDatas.get(i - 1).balance;
								summData.ts = graphDatas.get(i - 1).ts;
							}
							// дату ставим до смены недели, сейчас newWeek
							if (newMonth != month) { // точку рисуем если смена месяца
								summData.isDot = true;
							}
							lastAddedSum = summData;
							lastBalance = summData.balance;
	                        EMP.d(LOG_TAG, "3. add: " + new Date(summData.getMs()).toString());
							result.add(summData);
							summData = graphData.clone();
						} else {
							// добавляем в период
							summData.add(graphData);
							// add also sums balance, so lastBalance follows the running sum until
							// the period closes and balance is overwritten.
							lastBalance = summData.balance;
						}
					}
					// добавляем последний период
					if (scale == SCALE.MONTH) {
						summData.isDot = true;
					}
					// суммируем проведенные операции
	                c.setTimeInMillis(result.get(result.size() - 1).getMs());
	                calendar.setTimeInMillis(summData.getMs());
					if (scale == SCALE.MONTH && c.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
							&& c.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
	                    EMP.d(LOG_TAG, "4. append: " + new Date(summData.getMs()).toString());
						result.get(result.size() - 1).add(summData);
						result.get(result.size() - 1).balance = summData.balance;
					} else if (scale == SCALE.WEEK && c.get(Calendar.WEEK_OF_YEAR) == calendar.get(Calendar.WEEK_OF_YEAR)
							&& c.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
	                    EMP.d(LOG_TAG, "4. append: " + new Date(summData.getMs()).toString());
						result.get(result.size() - 1).add(summData);
						result.get(result.size() - 1).balance = summData.balance;
					} else {
	                    EMP.d(LOG_TAG, "4. add: " + new Date(summData.getMs()).toString());
						result.add(summData);
					}

					// Both calendars are truncated to midnight and to the start of their period;
					// DAY_OF_WEEK 1 is Calendar.SUNDAY. The cursor then starts one period after
					// the last entry.
					c.setTimeInMillis(result.get(result.size() - 1).getMs());
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
	                calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(end));
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					if (scale == SCALE.MONTH) {
						calendar.set(Calendar.DAY_OF_MONTH, 1);
						c.set(Calendar.DAY_OF_MONTH, 1);
					} else if (scale == SCALE.WEEK) {
						calendar.set(Calendar.DAY_OF_WEEK, 1);
						c.set(Calendar.DAY_OF_WEEK, 1);
					}
					month = c.get(Calendar.MONTH);
					if (scale == SCALE.MONTH) {
						c.add(Calendar.MONTH, 1);
					} else if (scale == SCALE.WEEK) {
						c.add(Calendar.WEEK_OF_YEAR, 1);
					}
	                EMP.d(LOG_TAG, "scale: " + scale + ", last: " + c.getTime().toString() + ", end: " + calendar.getTime().toString());
					// Fillers run until the cursor's day reaches end's truncated day and repeat
					// lastBalance.
					while (dayBefore(c, calendar)) {
						GraphData gd = new GraphData(TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis()));
						gd.balance = lastBalance;
						if (scale == SCALE.MONTH) {
							gd.isDot = true;
							c.add(Calendar.MONTH, 1);
						} else if (scale == SCALE.WEEK) {
							// month and newMonth shift one step per pass. The first filler
							// compares the last entry's month with the last record's, and from the
							// third filler on, a filler is dotted when its month differs from the
							// previous filler's.
							gd.isDot = month != newMonth;
							c.add(Calendar.WEEK_OF_YEAR, 1);
						}
	                    EMP.d(LOG_TAG, "5. add: " + c.getTime().toString());
						result.add(gd);
						month = newMonth;
						newMonth = c.get(Calendar.MONTH);
					}
	                EMP.d(LOG_TAG, "lastDate: " + calendar.getTime().toString());
	                calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(result.get(result.size() - 1).ts));
	                EMP.d(LOG_TAG, "scale result: " + scale + ", size: " + result.size() + ", " + Arrays.toString(result.toArray()));
				}
			}
		}

        return result;
	}

	/**
	 * Groups records by week of month, month and year, and marks a dot on a month change or on the last
	 * record. Trailing weeks up to end are then padded with the last balance. graphDatas is sorted
	 * in place.
	 */
	public static List<GraphData> prepareQuarter(SCALE scale, List<GraphData> graphDatas, long start, long end) {
		ArrayList<GraphData> result;
		if (graphDatas == null || graphDatas.size() == 0) {
            result = new ArrayList<GraphData>();
        } else {
			result = new ArrayList<GraphData>();
			Collections.sort(graphDatas);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(graphDatas.get(0).getMs());
			Calendar c = Calendar.getInstance();
            c.setTimeInMillis(TimeUnit.SECONDS.toMillis(start));
            calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(end));
            // The loop needs both the day of year and the year of start to be below those of end.
            // Its entries step one day at a time and have zero balance.
            while (c.get(Calendar.DAY_OF_YEAR) < calendar.get(Calendar.DAY_OF_YEAR) && c.get(Calendar.YEAR) < calendar.get(Calendar.YEAR)) {
                GraphData gd = new GraphData(TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis()));
				result.add(gd);
				c.add(Calendar.DAY_OF_YEAR, 1);
			}

			// нужно учесть начальную дату в последующих периодах
            c.setTimeInMillis(TimeUnit.SECONDS.toMillis(start));
			// With fewer than two records the input is copied unchanged.
			if (graphDatas.size() < 2) {
				result.addAll(graphDatas);
			} else {
				GraphData lastAddedSum = null;
				double lastBalance = 0;
				calendar.setTimeInMillis(graphDatas.get(0).getMs());
				GraphData lastGraphData = graphDatas.get(0);
				GraphData summData = lastGraphData.clone();
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);
                int week = calendar.get(Calendar.WEEK_OF_YEAR);
				int newMonth = calendar.get(Calendar.MONTH);
                int newYear = calendar.get(Calendar.YEAR);
                int newWeek = calendar.get(Calendar.WEEK_OF_YEAR);
				for (int i = 1; i < graphDatas.size(); i++) {
					month = calendar.get(Calendar.MONTH);
					year = calendar.get(Calendar.YEAR);
					// WEEK_OF_MONTH rather than WEEK_OF_YEAR, so the grouping key is the week
					// within a month together with the month and the year.
					week = calendar.get(Calendar.WEEK_OF_MONTH);
					GraphData graphData = graphDatas.get(i);
					calendar.setTimeInMillis(graphData.getMs());
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
                    newMonth = calendar.get(Calendar.MONTH);
                    newYear = calendar.get(Calendar.YEAR);
                    newWeek = calendar.get(Calendar.WEEK_OF_MONTH);
					// Grouping, stamping and merging follow scale's week branch, keyed on week of
					// month as well as month and year.
					if ((newYear != year || newMonth != month || newWeek != week || i == graphDatas.size() - 1)) {
						// нарисовать точку
						if (result.size() > 0 && lastAddedSum != null && !lastAddedSum.equals(graphDatas.get(i - 1))) {
                            summData.balance = graphDatas.get(i - 1).balance;
                            summData.ts = graphDatas.get(i - 1).ts;
						} else if (lastAddedSum == null) {
                            summData.balance = graphDatas.get(i - 1).balance;
                            summData.ts = graphDatas.get(i - 1).ts;
						}
						// дату ставим до смены недели, сейчас newWeek
						if (newMonth != month || i == graphDatas.size() - 1) { // точка рисуется при смене месяца или на последнем элементе
							summData.isDot = true;
						}
						lastAddedSum = summData;
						lastBalance = summData.balance;
                        EMP.d(LOG_TAG, "3. add: " + new Date(summData.getMs()).toString());
						result.add(summData);
						summData = graphData.clone();
					} else {
						// добавляем в период
						summData.add(graphData);
						lastBalance = summData.balance;
					}
				}

				// суммируем проведенные операции
                c.setTimeInMillis(result.get(result.size() - 1).getMs());
                calendar.setTimeInMillis(summData.getMs());
				// The final open group merges into the last entry only when week of month, month
				// and year all match.
				if (c.get(Calendar.WEEK_OF_MONTH) == calendar.get(Calendar.WEEK_OF_MONTH) && c.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
						&& c.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
                    EMP.d(LOG_TAG, "4. append: " + new Date(summData.getMs()).toString());
					result.get(result.size() - 1).add(summData);
					result.get(result.size() - 1).balance = summData.balance;
				} else {
                    EMP.d(LOG_TAG, "4. add: " + new Date(summData.getMs()).toString());
					result.add(summData);
				}

				c.setTimeInMillis(result.get(result.size() - 1).getMs());
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
                calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(end));
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				// Both calendars go to Sunday of their week, and adding WEEK_OF_MONTH below
				// advances the cursor by seven days.
				calendar.set(Calendar.DAY_OF_WEEK, 1);
				c.set(Calendar.DAY_OF_WEEK, 1);
				month = c.get(Calendar.MONTH);
				c.add(Calendar.WEEK_OF_MONTH, 1);
                EMP.d(LOG_TAG, "scale: " + scale + ", last: " + c.getTime().toString() + ", end: " + calendar.getTime().toString());
				while (dayBefore(c, calendar)) {
					GraphData gd = new GraphData(TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis()));
					gd.balance = lastBalance;
					// The dot flag shifts month against newMonth exactly as in scale's trailing
					// WEEK fill.
					gd.isDot = month != newMonth;
					c.add(Calendar.WEEK_OF_MONTH, 1);
                    EMP.d(LOG_TAG, "5. add: " + c.getTime().toString());
					result.add(gd);
					month = newMonth;
					newMonth = c.get(Calendar.MONTH);
				}
                calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(result.get(result.size() - 1).ts));
			}
		}

		return result;
	}

	public static List<GraphData> prepareDay(List<GraphData> graphDatas, long start, long end) {
		ArrayList<GraphData> result;
		// The result is null only when start equals end and there are no records. Otherwise
		// graphDatas is sorted in place, so it must not be null.
		if (start == end && (graphDatas == null || graphDatas.size() == 0)) {
			result = null;
		} else {
			result = new ArrayList<GraphData>();
			Collections.sort(graphDatas);
			Calendar calendar = Calendar.getInstance();
			Calendar c = Calendar.getInstance();
            c.setTimeInMillis(TimeUnit.SECONDS.toMillis(start));
			// Start and end are truncated to local midnight, so day comparisons and filler
			// timestamps line up at day beginnings.
			setDayBeginning(c);
			long mStart = c.getTimeInMillis();
            c.setTimeInMillis(TimeUnit.SECONDS.toMillis(end));
			setDayBeginning(c);
			long mEnd = c.getTimeInMillis();
			// With no records, one zero-balance entry is emitted per day from start's day up to
			// but excluding end's day.
			if (graphDatas.size() == 0) {
				c.setTimeInMillis(mStart);
				calendar.setTimeInMillis(mEnd);
				while (dayBefore(c, calendar)) {
                    GraphData gd = new GraphData(TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis()));
					result.add(gd);
					c.add(Calendar.DAY_OF_YEAR, 1);
				}
			} else {
				c.setTimeInMillis(mStart);
				calendar.setTimeInMillis(graphDatas.get(0).getMs());
				setDayBeginning(calendar);
				// Days before the first record's day get zero-balance fillers.
				while (dayBefore(c, calendar)) {
                    GraphData gd = new GraphData(TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis()));
					result.add(gd);
					c.add(Calendar.DAY_OF_YEAR, 1);
				}

				result.add(graphDatas.get(0));
				double lastBalance = graphDatas.get(0).balance;
				// c starts at the first record's midnight. When records fall on distinct days,
				// each pass ends with c on that record's day, so the next pass fills from the
				// following day. For example, day 5 (balance 100) then day 8 yields fillers on
				// days 6 and 7 with balance 100.
				c.setTimeInMillis(calendar.getTimeInMillis());
				for (int i = 1; i < graphDatas.size(); i++) {
					GraphData graphData = graphDatas.get(i);
					calendar.setTimeInMillis(graphData.getMs());
					setDayBeginning(c);
					c.add(Calendar.DAY_OF_YEAR, 1);
					while (dayBefore(c, calendar)) {
                        GraphData gd = new GraphData(TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis()));
						gd.balance = lastBalance;
						result.add(gd);
						c.add(Calendar.DAY_OF_YEAR, 1);
					}
					result.add(graphData);
					lastBalance = graphData.balance;
				}
				// The trailing fill runs from the day after the last record up to but excluding
				// end's day, repeating the last balance.
				c.setTimeInMillis(calendar.getTimeInMillis());
				c.add(Calendar.DAY_OF_YEAR, 1);
				// доращиваем оставшиеся данные
				calendar.setTimeInMillis(mEnd);
				while (dayBefore(c, calendar)) {
                    GraphData gd = new GraphData(TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis()));
					gd.balance = lastBalance;
					result.add(gd);
					c.add(Calendar.DAY_OF_YEAR, 1);
				}
				// проставляем относительно постоянной недели
				for (int i = 0; i < result.size() - 1; i++) {
					if (i == 0 || (i+1) % 7 == 0) { // i==0 или каждый седьмой элемент
						result.get(i + 1).isDot = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Whether a's day is before b's, by year first, so a day at the end of one year comes before
	 * any day of the next.
	 */
	private static boolean dayBefore(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) < b.get(Calendar.YEAR) || a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Zeroes the time fields in place, leaving the date unchanged.
	 */
	private static void setDayBeginning(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * ts is in seconds, and isDot marks entries drawn as dots. Ordering and equality both use ts
	 * alone.
	 */
	public static class GraphData implements Comparable<GraphData> {
		@Expose(deserialize = false)
		public long ts;
		/**
		 * JSON field names are capitalised: Income, Outcome and Balance.
		 */
		@SerializedName("Income")
		public double income;
		@SerializedName("Outcome")
		public double outcome;
		@SerializedName("Balance")
		public double balance;
		@Expose(deserialize = false)
		public boolean isDot = false;

		public GraphData() {}

		public GraphData(long ts) {
			this.ts = ts;
		}

        public GraphData(long ts, double balance) {
            this.ts = ts;
            this.balance = balance;
        }

        public GraphData(long date, double income, double outcome, double balance, boolean isDot) {
			this.ts = date;
			this.income = income;
			this.outcome = outcome;
			this.balance = balance;
			this.isDot = isDot;
		}

		public long getMs() {
            return TimeUnit.SECONDS.toMillis(ts);
		}

		@Override
		public int compareTo(GraphData another) {
			if (ts > another.ts) {
				return 1;
			} else if (ts < another.ts) {
				return -1;
			} else {
				return 0;
			}
		}

		/**
		 * All three amounts are summed, including balance; ts and isDot are left unchanged.
		 */
		public void add(GraphData graphData) {
			income += graphData.income;
			outcome += graphData.outcome;
			balance += graphData.balance;
		}

		public static List<GraphData> toList(String jsonStr) {
			JsonParser parser = new JsonParser();
			// getAsJsonObject throws if the text is not a JSON object.
			JsonElement jsonElement = parser.parse(jsonStr);
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			return toList(jsonObject);
		}

		/**
		 * Each key must parse as an int number of seconds, or Integer.parseInt throws. For
		 * example, "1500000000" with Income 5 yields ts 1500000000. The list follows the object's
		 * entry order, so callers sort it.
		 */
		public static List<GraphData> toList(JsonObject jsonObject) {
			Gson gson = new Gson();
			Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
			List<GraphData> list = new ArrayList<GraphData>();
			for (Map.Entry<String, JsonElement> entry : entrySet) {
				GraphData graphData = gson.fromJson(entry.getValue(), GraphData.class);
                graphData.ts = Integer.parseInt(entry.getKey());
				list.add(graphData);
			}
			return list;
		}

		@Override
		protected GraphData clone() {
			GraphData clone = new GraphData();
			clone.ts = this.ts;
			clone.balance = this.balance;
			clone.outcome = this.outcome;
			clone.income = this.income;
			return clone;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof GraphData) {
				GraphData gd = (GraphData) o;
				return this.ts == gd.ts;
			}
			return false;
		}

		@Override
		public String toString() {
			// Renders the local date of ts, which appears in the debug logs through
			// Arrays.toString.
			return new Date(TimeUnit.SECONDS.toMillis(ts)).toString();
		}
	}
}
