/*
 * Shows an account's cash flow on three tabbed pages, filters 1, 2 and 4 handed to
 * CashFlowPagerAdapter, plus opening, income, outcome and closing totals for the page on screen.
 * Selecting a page maps its position to a filter number, asks the adapter for graph data and shows
 * the date range picker only on the third page. The range bounds are static Calendars shared with
 * the nested DatePickerFragment, which limits each dialog by them and writes the picked date back
 * into them and into the static labels; the search button sends them to the adapter. Pages report
 * totals through onLoadComplete, and only the report for the shown filter reaches the labels.
 */
package ru.rennezo.beat24.accounts.detail.cashflow;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.dashboard.cashflow.CashFlowLoadingFragment;
import ru.rennezo.beat24.dashboard.cashflow.CashFlowPagerAdapter;
import ru.rennezo.beat24.objects.TransactionInfo;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.GraphUtils;
import ru.rennezo.beat24.utils.LimitedRangeDatePickerDialog;
import ru.rennezo.beat24.utils.Symbols;

public class AccountsCashflowFragment extends Fragment implements View.OnClickListener, CashFlowLoadingFragment.OnLoadCompleteListener, ViewPager.OnPageChangeListener {
    public static final int LOADER = 923;
    private CashFlowPagerAdapter adapter;
    private RelativeLayout custom_picker;
    DialogFragment dialogFragment;
    /**
     * Month and day are unpadded, so single-digit values are written with one digit.
     */
    public SimpleDateFormat format = new SimpleDateFormat("yyyy.M.d"); // date format passed to the adapter
    /**
     * Month names here follow the device's default locale, while onDateSet writes label text from
     * monthRU.
     */
    public SimpleDateFormat formatView = new SimpleDateFormat("d MMMM yyyy"); // format date for view
    ImageButton buttonSearch;
    private int accountId;
    private String currency; // for amount formatting.
    TextView textView1;
    TextView textView2;
    TextView textView3;
    TextView textView4;
    TextView textViewPeriodName;
    /**
     * Starts at 1 to match page position 0 before any onPageSelected call.
     */
    private int filterShown = 1; // the filter of the page shown, whose totals are on screen

    /**
     * Static so the static DatePickerFragment can update them without a reference to this
     * fragment; they hold the views of the most recently created layout.
     */
    static TextView startDate;
    static TextView endDate;
    /**
     * Genitive month names indexed by Calendar's zero-based month, so index 0 is January.
     */
    static String[] monthRU = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"};
    static Calendar starting = Calendar.getInstance();
    static Calendar ending = Calendar.getInstance();

    public static AccountsCashflowFragment newInstance(int accId, String currency) {
        AccountsCashflowFragment fragment = new AccountsCashflowFragment();
        Bundle args = new Bundle();
        args.putInt("acc_id", accId);
        args.putString("currency", currency);
        fragment.setArguments(args);
        return fragment;
    }

    // Start Date Picker
    public void showDatePickerDialog(View v, String type) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getChildFragmentManager(), type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            accountId = getArguments().getInt("acc_id");
            currency = getArguments().getString("currency");
        }
        // Each new fragment resets the shared range to the year ending now, e.g. the moment of
        // creation minus one year up to that moment.
        starting = Calendar.getInstance();
        ending = Calendar.getInstance();
        starting.add(Calendar.YEAR, -1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_cashflow, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.accounts_cashflow_list_pager);
        textView1 = (TextView)view.findViewById(R.id.textView1);
        textView2 = (TextView)view.findViewById(R.id.textView2);
        textView3 = (TextView)view.findViewById(R.id.textView3);
        textView4 = (TextView)view.findViewById(R.id.textView4);
        textViewPeriodName = (TextView)view.findViewById(R.id.textViewPeriodName);
        custom_picker = (RelativeLayout)view.findViewById(R.id.customPicker);
        // Local Calendars built the same way feed the first labels and the adapter's first query,
        // so the first load covers the past year up to now.
        Calendar ending = Calendar.getInstance();
        Calendar starting = Calendar.getInstance();
        starting.add(Calendar.YEAR, -1);
        buttonSearch = (ImageButton) view.findViewById(R.id.search);
        startDate = (TextView) view.findViewById(R.id.pickerFrom);
        endDate = (TextView) view.findViewById(R.id.pickerTo);

        startDate.setOnClickListener(this);
        endDate.setOnClickListener(this);
        buttonSearch.setOnClickListener(this);
        startDate.setText(formatView.format(starting.getTime()));
        endDate.setText(formatView.format(ending.getTime()));
        // Filters 1, 2 and 4 belong to positions 0, 1 and 2, the same mapping onPageSelected uses
        // for filterShown.
        adapter = new CashFlowPagerAdapter(getChildFragmentManager(), null, this, new int[]{1, 2, 4}, false, format.format(starting.getTime()), format.format(ending.getTime()), accountId);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(adapter);
        // A limit of 3 keeps all three pages alive, so every page can load and report totals in
        // the background.
        viewPager.setOffscreenPageLimit(3);
        TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.accounts_indicator);
        indicator.setViewPager(viewPager);
        // Once bound, the indicator takes over as the pager's page listener, so this fragment is
        // also registered on the indicator to keep receiving page events.
        indicator.setOnPageChangeListener(this);
        FontManager.getInstance(getActivity()).apply(view, FontManager.TYPEFACE.ROBOTO_REGULAR);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pickerFrom:
                showDatePickerDialog(getView(), "start");
                break;
            case R.id.pickerTo:
                showDatePickerDialog(getView(), "end");
                break;
            case R.id.search:
                // Uses the shared static bounds as last set by the date dialogs; picking dates
                // alone does not reload anything.
                adapter.selectDate(format.format(starting.getTime()), format.format(ending.getTime()));
                break;
        }
    }

    @Override
    public void onLoadComplete(int filterNum, List<GraphUtils.GraphData> data, long graphStartDate, long graphEndDate, TransactionInfo transactionInfo) {
        // Pages off screen report as well; e.g. on position 1 filterShown is 2, so a report for
        // filter 4 is dropped and the totals always belong to the visible page.
        if (filterNum != filterShown) {
            return;
        }
        // A null report clears all four labels instead of leaving totals from another page or
        // period.
        if (transactionInfo!=null) {
            // Both balances keep their sign, e.g. -150.5 becomes "-150.50".
            textView1.setText(String.format(Locale.US, "%.2f", transactionInfo.openingBalance) + Symbols.getCurrency(currency));
            // Income and outcome get fixed "+ " and "- " prefixes, e.g. an income of 20 shows "+
            // 20.00" followed by the currency symbol.
            textView2.setText("+ " + String.format(Locale.US, "%.2f", transactionInfo.income) + Symbols.getCurrency(currency));
            textView3.setText("- " + String.format(Locale.US, "%.2f", transactionInfo.outcome) + Symbols.getCurrency(currency));
            textView4.setText(String.format(Locale.US, "%.2f", transactionInfo.closingBalance) + Symbols.getCurrency(currency));
        } else {
            textView1.setText("");
            textView2.setText("");
            textView3.setText("");
            textView4.setText("");
        }
    }

    @Override
    public void graphStatus(int filterNum, int status) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position 2 maps to filter 4 and the others to position plus one, e.g. 0 becomes 1 and 1
        // becomes 2.
        filterShown = position == 2 ? 4 : position + 1;
        // The adapter is asked by page position, not by filter number.
        adapter.requestGraphData(position);
        switch (position){
            case 0:
                custom_picker.setVisibility(View.GONE);
                textViewPeriodName.setText("Остаток на конец недели");
                break;
            case 1:
                custom_picker.setVisibility(View.GONE);
                textViewPeriodName.setText("Остаток на конец месяца");
                break;
            case 2:
                custom_picker.setVisibility(View.VISIBLE);
                textViewPeriodName.setText("Остаток на конец периода");
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar minCal = Calendar.getInstance();
            // Calendar months start at 0, so this is 1 January 1990. Time of day comes from now.
            minCal.set(1990, 0, 1);
            // Create a new instance of DatePickerDialog and return it
            if (getTag().equals("start")) {
                // For the start bound the dialog opens on the current start date, with the lower
                // limit built above and the current end bound as upper limit.
                return new LimitedRangeDatePickerDialog(getActivity(), this, starting.get(Calendar.YEAR), starting.get(Calendar.MONTH), starting.get(Calendar.DAY_OF_MONTH), minCal, ending);
            } else {
                // For the end bound it opens on the current end date, limited below by the start
                // bound and above by the moment the dialog is built.
                return new LimitedRangeDatePickerDialog(getActivity(), this, ending.get(Calendar.YEAR), ending.get(Calendar.MONTH), ending.get(Calendar.DAY_OF_MONTH), starting, Calendar.getInstance());
            }
        }
        /**
         * The dialog's tag, set in showDatePickerDialog, decides which bound is edited; e.g. month
         * 2 and day 5 give a label starting "5 марта" followed by the year.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (getTag().equals("start")) {
                // Calendar.set with three fields keeps the time of day already held by the shared
                // Calendar.
                starting.set(year, month, day);
                startDate.setText(day + " " + monthRU[month] + " " + year);
            } else {
                ending.set(year, month, day);
                endDate.setText(day + " " + monthRU[month] + " " + year);
            }
        }
    }
    public void TransactionInfo(TransactionInfo transactionInfo) {
    }
}
