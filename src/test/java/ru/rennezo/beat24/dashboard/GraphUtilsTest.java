package ru.rennezo.beat24.dashboard;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.utils.GraphUtils;
import ru.rennezo.beat24.utils.GraphUtils.GraphData;

import static org.junit.Assert.assertEquals;

@RunWith(AppRunner.class)
public class GraphUtilsTest {

    @Test
    public void aDayChartHasEachDayOnceAcrossTheNewYearWithTheBalanceBeforeIt() {
        List<GraphData> records = new ArrayList<>(Arrays.asList(point(2026, 11, 20, 0, 100), point(2026, 11, 22, 0, 150), point(2027, 0, 2, 0, 120)));
        List<String> expected = days(2026, 11, 15, 21, 0, 0, 0, 0, 0, 100, 100, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 120, 120, 120);
        assertEquals(expected, shown(GraphUtils.prepareDay(records, ts(2026, 11, 15), ts(2027, 0, 5))));
        // the same records by day: the days after the first record and across the year are there once
        records.add(point(2027, 0, 3, 0, 90));
        expected = days(2026, 11, 20, 17, 100, 100, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 120, 90, 90, 90);
        assertEquals(expected, shown(GraphUtils.scale(GraphUtils.SCALE.DAY, records, ts(2026, 11, 20), ts(2027, 0, 6))));
        assertEquals(days(2026, 11, 29, 5, 0, 0, 0, 0, 0), shown(GraphUtils.prepareDay(new ArrayList<GraphData>(), ts(2026, 11, 29), ts(2027, 0, 3))));
    }

    @Test
    public void aQuarterCountsEachRecordOnceKeepsMonthsApartAndPadsTheWeeksUpToTheEnd() {
        // a day of November in the same week of its month as 14 October
        Calendar sameWeek = new GregorianCalendar(2026, 10, 1);
        while (sameWeek.get(Calendar.WEEK_OF_MONTH) != new GregorianCalendar(2026, 9, 14).get(Calendar.WEEK_OF_MONTH)) {
            sameWeek.add(Calendar.DAY_OF_MONTH, 1);
        }
        List<GraphData> quarter = GraphUtils.prepareQuarter(GraphUtils.SCALE.WEEK, new ArrayList<>(Arrays.asList(point(2026, 9, 6, 10, 10), point(2026, 9, 7, 5, 15),
                point(2026, 9, 14, 1, 16), point(2026, 10, sameWeek.get(Calendar.DAY_OF_MONTH), 2, 18), point(2026, 11, 2, 4, 22))), ts(2026, 9, 1), ts(2026, 11, 16));
        assertEquals(5, quarter.size());
        assertEquals(15, quarter.get(0).income, 0);
        assertEquals(1, quarter.get(1).income, 0);
        assertEquals(2, quarter.get(2).income, 0);
        assertEquals(4, quarter.get(3).income, 0);
        // by week the four weeks after 14 October are padded, not only those before 1 November
        List<GraphData> weeks = GraphUtils.scale(GraphUtils.SCALE.WEEK, new ArrayList<>(Arrays.asList(point(2026, 9, 7, 5, 15), point(2026, 9, 14, 1, 16))), ts(2026, 9, 7), ts(2026, 10, 20));
        assertEquals(6, weeks.size());
    }

    @Test
    public void aYearFillsTheEmptyMonthsAcrossTheNewYear() {
        List<GraphData> year = GraphUtils.scale(GraphUtils.SCALE.MONTH, new ArrayList<>(Arrays.asList(point(2026, 9, 10, 5, 50), point(2027, 1, 10, 1, 60), point(2027, 2, 10, 2, 70))), ts(2026, 9, 10), ts(2027, 2, 20));
        List<String> months = new ArrayList<>();
        for (GraphData month : year) {
            months.add(new SimpleDateFormat("MM.yyyy").format(month.getMs()) + " " + month.balance);
        }
        assertEquals(Arrays.asList("10.2026 50.0", "11.2026 50.0", "12.2026 50.0", "01.2027 50.0", "02.2027 60.0", "03.2027 70.0"), months);
    }

    private static GraphData point(int year, int month, int day, double income, double balance) {
        return new GraphData(ts(year, month, day), income, 0, balance, false);
    }

    private static long ts(int year, int month, int day) {
        return new GregorianCalendar(year, month, day).getTimeInMillis() / 1000L;
    }

    /** "dd.MM.yyyy balance" for count days from a day on, with their balances. */
    private static List<String> days(int year, int month, int day, int count, double... balances) {
        List<String> days = new ArrayList<>();
        Calendar c = new GregorianCalendar(year, month, day);
        for (int i = 0; i < count; i++) {
            days.add(new SimpleDateFormat("dd.MM.yyyy").format(c.getTime()) + " " + balances[i]);
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    private static List<String> shown(List<GraphData> points) {
        List<String> days = new ArrayList<>();
        for (GraphData point : points) {
            days.add(new SimpleDateFormat("dd.MM.yyyy").format(point.getMs()) + " " + point.balance);
        }
        return days;
    }
}
