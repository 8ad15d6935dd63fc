/*
 * Shows a cash-flow chart, with balance columns and income and outcome curves, above a three-page
 * pager whose pages stand for the filter codes 2, 6 and 3 (month, quarter and year buttons).
 * Button taps and page swipes both go through selectButton, which records selectedFilter. The
 * pages report back through onLoadComplete and graphStatus, which act only when their filter code
 * matches selectedFilter. An accounts loader fills the picker dialog, and the chosen account id is
 * handed to the pager adapter. In portrait, list scroll deltas slide the chart panel by its top
 * margin; in landscape the panel is moved into the activity's content view.
 */
package ru.rennezo.beat24.dashboard.cashflow;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.listener.ComboLineColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.objects.TransactionInfo;
import ru.rennezo.beat24.objects.accounts.AccountObject;
import ru.rennezo.beat24.payments.repeatpayment.AlertDialogAdapter;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.GraphUtils;
import ru.rennezo.beat24.utils.ObservableListView;
import ru.rennezo.beat24.utils.Symbols;

/**
 * Serves as the listener for its own buttons, pager, list scrolling, page load results, the
 * accounts loader and chart value selection; the three value-selection callbacks are empty, and
 * touch is turned off on the chart, so the chart only displays data.
 */
public class CashFlowFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener, ObservableListView.ListViewObserver, CashFlowLoadingFragment.OnLoadCompleteListener, LoaderManager.LoaderCallbacks<List<AccountObject>>, ComboLineColumnChartOnValueSelectListener {

    private ViewPager pager;
    private Button year, month, quarter;
    private TextView textViewPeriod;
    private TextView accounts;
    private TextView kLabel;
    private ComboLineColumnChartView chart;
    private CashFlowPagerAdapter pagerAdapter;
    /**
     * Divisor that turns raw amounts into thousands for every column and point, matching the
     * thousands label set in onCreateView; e.g. a balance of 125000 plots as 125.
     */
    private int kRuble = 1000;
    /**
     * Width and size factors; onLoadComplete resets them to 2 and 1 before drawing, so strokes are
     * 2 wide and the outer dot radius is 4.
     */
    float density = 2, density_text = 1;
    /**
     * Last pager position seen by onPageSelected; because it starts at 0, reselecting the first
     * page does not request data again.
     */
    private int page;
    /**
     * Portrait until onConfigurationChanged reports otherwise; in landscape both the scroll
     * handler and the panel reset leave the margin alone.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Container the chart panel returns to in portrait, looked up on first use in
     * onConfigurationChanged.
     */
    private RelativeLayout root;
    private SwipeRefreshLayout chartsRefresher;
    /**
     * The chart panel's own layout params object, kept so its topMargin can be edited in place and
     * reapplied; the same object is used when the panel is re-added to root.
     */
    private RelativeLayout.LayoutParams chartsRefresherParams;
    /**
     * -1 when the entry named for all accounts is picked, otherwise that account's id.
     */
    private int selectedAccountID;
    private AlertDialogAdapter accountsAdapter;
    /**
     * Margin reset animation started by resetChartsPanelPosition; onScroll cancels it if it is
     * still running before applying a drag.
     */
    private ValueAnimator valueAnimator;
    /**
     * Filter code of the shown page (2, 6 or 3); load results and statuses for any other code are
     * dropped.
     */
    private int selectedFilter;
    private TextView textViewEmptyChart;
    private TextView textViewLoaderChart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the cash-flow service on each creation of the fragment.
        getActivity().startService(new Intent(getActivity(), CashFlowService.class));
        // The adapter starts with no accounts; onLoadFinished fills it once the loader delivers.
        accountsAdapter = new AlertDialogAdapter(getActivity(), null);
        // Loader id 0 is created through onCreateLoader, which returns an AccountsLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_flow_v2, container, false);
        MainApplication.getFontManager(getActivity()).apply(view, FontManager.TYPEFACE.ROBOTO_REGULAR);
        pager = (ViewPager) view.findViewById(R.id.cash_flow_pager);
        pager.setOnPageChangeListener(this);
        // The code array gives each page position its filter code and must stay in the same order
        // as the array in onPageSelected and the positions in onClick (0 month, 1 quarter, 2
        // year).
        pagerAdapter = new CashFlowPagerAdapter(getChildFragmentManager(), this, this, new int[]{2, 6, 3}, true);
        pager.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 keeps every page alive whichever one is shown.
        pager.setOffscreenPageLimit(2);

        chartsRefresher = (SwipeRefreshLayout) view.findViewById(R.id.cash_flow_chart_swiperefresher);
        // The params must be captured before initCharts, since its empty-chart call goes through
        // resetChartsPanelPosition, which reads and animates topMargin.
        chartsRefresherParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.cash_flow_chart_swiperefresher).getLayoutParams();

        textViewPeriod = (TextView) view.findViewById(R.id.textViewPeriod);
        kLabel = (TextView) view.findViewById(R.id.textView25);
        month = (Button) view.findViewById(R.id.cash_flow_filter_month);
        month.setOnClickListener(this);
        quarter = (Button) view.findViewById(R.id.cash_flow_filter_quarter);
        quarter.setOnClickListener(this);
        year = (Button) view.findViewById(R.id.cash_flow_filter_year);
        year.setOnClickListener(this);
        accounts = (TextView) view.findViewById(R.id.cash_flow_accounts);
        accounts.setOnClickListener(this);
        kLabel.setText("тыс," + Symbols.RUR);
        textViewEmptyChart = (TextView) view.findViewById(R.id.textViewEmptyChart);
        textViewLoaderChart = (TextView) view.findViewById(R.id.textViewLoaderChart);

        FontManager.getInstance(getActivity()).apply(kLabel, FontManager.TYPEFACE.ROBOTO_REGULAR);
        FontManager.getInstance(getActivity()).apply(textViewEmptyChart, FontManager.TYPEFACE.OPENSANS_LIGHT);

        initCharts(view);

        // Month is the default, matching pager position 0, so onPageSelected has nothing to change
        // at start.
        selectButton(2);

        // Colour scheme of "loading" arrow
        chartsRefresher.setColorSchemeResources(R.color.m_pull_to_refresh1, R.color.m_pull_to_refresh2, R.color.m_pull_to_refresh3, R.color.m_pull_to_refresh4);
        chartsRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh hides the chart and reloads only the current page; the spinner
                // stays until a matching non-null onLoadComplete stops it, and the chart is shown
                // again by onLoadComplete.
                chartsRefresher.setRefreshing(true);
                chart.setVisibility(View.INVISIBLE);
                CashFlowLoadingFragment activeFragment = (CashFlowLoadingFragment) pagerAdapter.getItem(pager.getCurrentItem());
                activeFragment.resetLoader();
            }
        });
        return view;
    }

    /**
     * Stores the filter code and highlights its button with the btn_cash_flow drawable, giving the
     * other two the plain primary background and translucent text. Codes other than 2, 6 and 3
     * still update selectedFilter but leave the buttons unchanged.
     */
    public void selectButton(int button) {
        selectedFilter = button;

        switch (button) {
            case 2:
                month.setBackgroundResource(R.drawable.btn_cash_flow);
                month.setTextColor(getResources().getColor(R.color.l_colorPrimary));
                quarter.setBackgroundResource(R.color.l_colorPrimary);
                quarter.setTextColor(getResources().getColor(R.color.text_trans));
                year.setBackgroundResource(R.color.l_colorPrimary);
                year.setTextColor(getResources().getColor(R.color.text_trans));
                break;
            case 6:
                quarter.setBackgroundResource(R.drawable.btn_cash_flow);
                quarter.setTextColor(getResources().getColor(R.color.l_colorPrimary));
                month.setBackgroundResource(R.color.l_colorPrimary);
                month.setTextColor(getResources().getColor(R.color.text_trans));
                year.setBackgroundResource(R.color.l_colorPrimary);
                year.setTextColor(getResources().getColor(R.color.text_trans));
                break;
            case 3:
                year.setBackgroundResource(R.drawable.btn_cash_flow);
                year.setTextColor(getResources().getColor(R.color.l_colorPrimary));
                quarter.setBackgroundResource(R.color.l_colorPrimary);
                quarter.setTextColor(getResources().getColor(R.color.text_trans));
                month.setBackgroundResource(R.color.l_colorPrimary);
                month.setTextColor(getResources().getColor(R.color.text_trans));

                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only a real page change resets the panel, syncs the buttons and asks that page for its
        // graph data; page is updated either way.
        if (page != position) {
            resetChartsPanelPosition();
            // Maps position to filter code, e.g. position 1 gives 6, the quarter filter.
            selectButton(new int[]{2, 6, 3}[position]);
            pagerAdapter.requestGraphData(position);
        }
        page = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cash_flow_filter_month:
                // Selecting first makes selectedFilter match before the pager moves; if the
                // position really changes, onPageSelected repeats the selection and requests the
                // data.
                selectButton(2);
                pager.setCurrentItem(0, true);
                break;
            case R.id.cash_flow_filter_quarter:
                selectButton(6);
                pager.setCurrentItem(1, true);
                break;
            case R.id.cash_flow_filter_year:
                selectButton(3);
                pager.setCurrentItem(2, true);
                break;
            case R.id.cash_flow_accounts:
                // The dialog lists the loaded accounts; a pick updates the label text and passes
                // the account id to the pager adapter.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setCustomTitle(LayoutInflater.from(getActivity()).inflate(R.layout.custom_title_alert_dialog_2, null))
                        .setAdapter(accountsAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AccountObject accItem = accountsAdapter.getItem(which);
                                accounts.setText(accItem.getName());
                                // The all-accounts choice is recognised by its displayed name and
                                // mapped to -1.
                                selectedAccountID = accItem.getName().equals("Все счета") ? -1 : accItem.getId();
                                pagerAdapter.setSelectedAccount(selectedAccountID);
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();

                break;
        }
    }

    /**
     * In portrait, slides the chart panel back to a top margin of 0 over 150 ms, e.g. from -120 to
     * 0, applying the params on each frame; in landscape nothing moves.
     */
    private void resetChartsPanelPosition() {
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            valueAnimator = ValueAnimator.ofInt(chartsRefresherParams.topMargin, 0);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    chartsRefresherParams.topMargin = (int) animation.getAnimatedValue();
                    chartsRefresher.setLayoutParams(chartsRefresherParams);
                    valueAnimator = null;
                }
            });
            valueAnimator.setDuration(150);
            valueAnimator.start();
        }
    }

    private void initCharts(View view) {
        chart = (ComboLineColumnChartView) view.findViewById(R.id.cashflow_chart);
        // Turns off touch, scrolling and value selection so the chart only displays data; the
        // background colour 0x000000 has zero alpha and is therefore transparent.
        chart.setInteractive(false);
        chart.setValueTouchEnabled(false);
        chart.setScrollEnabled(false);
        chart.setBackgroundColor(0x000000);
        chart.setAlpha(0xff);
        // Init empty graph
        this.onLoadComplete(0, null, 0, 0, null);
    }

    @Override
    public void onScroll(float dy) {
        // A drag stops a running reset animation so the two do not write topMargin at the same
        // time.
        if (valueAnimator != null && valueAnimator.isRunning()) {
            valueAnimator.cancel();
            valueAnimator = null;
        }
        // Negative dy pulls the panel up until it is fully hidden (margin equal to minus its
        // measured height); positive dy brings it back towards 0. The clamp after it catches
        // overshoot: with height 300 and margin -280, dy -50 gives -330, which is clamped to -300.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE && dy != 0) {
            if (dy < 0 && this.chartsRefresherParams.topMargin > -this.chartsRefresher.getMeasuredHeight()) {
                // The compound assignment truncates the float sum toward zero, e.g. 0 + -2.7
                // becomes -2.
                this.chartsRefresherParams.topMargin += dy;
            } else if (dy > 0 && this.chartsRefresherParams.topMargin < 0) {
                this.chartsRefresherParams.topMargin += dy;
            }
            if (this.chartsRefresherParams.topMargin < -this.chartsRefresher.getMeasuredHeight()) {
                this.chartsRefresherParams.topMargin = -this.chartsRefresher.getMeasuredHeight();
            } else if (this.chartsRefresherParams.topMargin > 0) {
                this.chartsRefresherParams.topMargin = 0;
            }
            this.chartsRefresher.setLayoutParams(this.chartsRefresherParams);
        }
    }

    @Override
    public void onLoadComplete(int filterNum, List<GraphUtils.GraphData> graphData, long graphStartDate, long graphEndDate, TransactionInfo info) {
        // Shows the chart and resets the panel before the filter check, so a result for another
        // filter does this too; the refresh spinner is stopped only by a matching non-null result.
        chart.setVisibility(View.VISIBLE);
        resetChartsPanelPosition();
        // Null data, as sent by initCharts, draws an empty chart without axes and leaves the
        // period text untouched.
        if (graphData == null) {
            chart.setComboLineColumnChartData(new ComboLineColumnChartData(null, null));
        } else {
            // Results from pages other than the shown filter are dropped.
            if (selectedFilter == filterNum) {

                SimpleDateFormat formatAxesX;

                density = 2;
                density_text = 1f;

                boolean hasAxes = true;
                boolean hasAxesNames = true;

                // Non-empty data is reshaped per filter through GraphUtils: quarter data by
                // prepareQuarter with the WEEK scale, year data by scale with MONTH, month data by
                // prepareDay. Quarter and year label the X axis with month abbreviations, month
                // with the day of month; empty data or another code uses a day.month pattern.
                if (!graphData.isEmpty()) {
                    switch (filterNum) {
                        case 6:
                            graphData = GraphUtils.prepareQuarter(GraphUtils.SCALE.WEEK, graphData, graphStartDate, graphEndDate);
                            formatAxesX = new SimpleDateFormat("LLL", Locale.getDefault());
                            break;
                        case 3:
                            graphData = GraphUtils.scale(GraphUtils.SCALE.MONTH, graphData, graphStartDate, graphEndDate);
                            formatAxesX = new SimpleDateFormat("LLL", Locale.getDefault());
                            break;
                        case 2:
                            graphData = GraphUtils.prepareDay(graphData, graphStartDate, graphEndDate);
                            formatAxesX = new SimpleDateFormat("dd", Locale.getDefault());
                            break;
                        default:
                            formatAxesX = new SimpleDateFormat("dd.MM", Locale.getDefault());
                            break;
                    }
                } else {
                    formatAxesX = new SimpleDateFormat("dd.MM", Locale.getDefault());
                }
                // задаем значения оси X
                List<AxisValue> axisValues = new ArrayList<>();
                List<Column> columns = new ArrayList<>();
                List<SubcolumnValue> values;
                // One column per entry with a single subcolumn: the balance in thousands,
                // negatives clamped to 0, in a translucent colour (alpha 0x20). For a balance of
                // -5000 the column is 0, for 125000 it is 125.
                for (int i = 0; i < graphData.size(); i += 1) {
                    values = new ArrayList<>();
                    for (int j = 0; j < 1; ++j) {
                        float datBalance = (float) graphData.get(i).balance / kRuble;
                        if (datBalance < 0) datBalance = 0;
                        values.add(new SubcolumnValue(datBalance, 0x20c7e1ff));
                    }
                    columns.add(new Column(values));
                }
                ColumnChartData columnChartData = new ColumnChartData(columns);

                List<PointValue> incomes = new ArrayList<>();
                List<PointValue> outcomes = new ArrayList<>();
                List<PointValue> incomesDot = new ArrayList<>();
                List<PointValue> outcomeDot = new ArrayList<>();

                // Point x values are list indexes, so they line up with the columns and with the
                // axis labels built below.
                for (int i = 0; i < graphData.size(); i += 1) {
                    incomes.add(new PointValue(i, (float) graphData.get(i).income / kRuble));
                    outcomes.add(new PointValue(i, (float) graphData.get(i).outcome / kRuble));
                }

                // With density 2 this is 4, the radius of the white dots; the coloured dots use
                // half of it, 2.
                int pointRadius = 2 * (int) density;

                List<Line> lines = new ArrayList<>();
                Line incomeLine = new Line(incomes);
                incomeLine.setColor(0xff00b4ff);
                incomeLine.setCubic(true);
                incomeLine.setHasLabels(false);
                incomeLine.setHasLines(true);
                incomeLine.setAreaTransparency(80);
                incomeLine.setHasPoints(false);
                incomeLine.setFilled(false);
                incomeLine.setStrokeWidth((int) density);

                Line outcomeLine = new Line(outcomes);
                outcomeLine.setColor(0xffff516a);
                outcomeLine.setCubic(true);
                // disable values labels
                outcomeLine.setHasLabels(false);
                outcomeLine.setHasLines(true);
                outcomeLine.setAreaTransparency(80);
                outcomeLine.setFilled(false);
                outcomeLine.setHasPoints(false);
                outcomeLine.setStrokeWidth((int) density);

                // Only entries flagged isDot get a dot on each curve and an X-axis label; ts is in
                // seconds, hence the factor 1000L.
                for (int i = 0; i < graphData.size(); i += 1) {
                    if (!graphData.isEmpty()) {
                        if (graphData.get(i).isDot) {
                            incomesDot.add(new PointValue(i, (float) graphData.get(i).income / kRuble));

                            outcomeDot.add(new PointValue(i, (float) graphData.get(i).outcome / kRuble));

                            axisValues.add(new AxisValue(i, formatAxesX.format(new Date(graphData.get(i).ts * 1000L)).toCharArray()));
                        }
                    }

                }

                // Dot lines draw points only: a white point of radius 4 and, added after it, a
                // coloured point of radius 2 on the same values, forming a ringed marker.
                Line incomeWhiteLine = new Line(incomesDot);
                incomeWhiteLine.setColor(0xffffffff);
                incomeWhiteLine.setCubic(true);
                incomeWhiteLine.setHasLabels(false);
                incomeWhiteLine.setHasLines(false);
                incomeWhiteLine.setHasPoints(true);
                incomeWhiteLine.setStrokeWidth((int) density);
                incomeWhiteLine.setPointRadius(pointRadius);

                Line outcomeWhiteLine = new Line(outcomeDot);
                outcomeWhiteLine.setColor(0xffffffff);
                outcomeWhiteLine.setCubic(true);
                outcomeWhiteLine.setHasLabels(false);
                outcomeWhiteLine.setHasLines(false);
                outcomeWhiteLine.setHasPoints(true);
                outcomeWhiteLine.setStrokeWidth((int) density);
                outcomeWhiteLine.setPointRadius(pointRadius);

                Line incomeWhiteLineDot = new Line(incomesDot);
                incomeWhiteLineDot.setColor(0xff00b4ff);
                incomeWhiteLineDot.setCubic(true);
                incomeWhiteLineDot.setHasLabels(false);
                incomeWhiteLineDot.setHasLines(false);
                incomeWhiteLineDot.setHasPoints(true);
                incomeWhiteLineDot.setStrokeWidth((int) density);
                incomeWhiteLineDot.setPointRadius(pointRadius / 2);

                Line outcomeWhiteLineDot = new Line(outcomeDot);
                outcomeWhiteLineDot.setColor(0xffff516a);
                outcomeWhiteLineDot.setCubic(true);
                outcomeWhiteLineDot.setHasLabels(false);
                outcomeWhiteLineDot.setHasLines(false);
                outcomeWhiteLineDot.setHasPoints(true);
                outcomeWhiteLineDot.setStrokeWidth((int) density);
                outcomeWhiteLineDot.setPointRadius(pointRadius / 2);

                // Outcome series are added before income series, and each white dot line before
                // its coloured one.
                lines.add(outcomeLine);
                lines.add(outcomeWhiteLine);
                lines.add(outcomeWhiteLineDot);
                lines.add(incomeLine);
                lines.add(incomeWhiteLine);
                lines.add(incomeWhiteLineDot);

                LineChartData lineChartData = new LineChartData(lines);

                ComboLineColumnChartData data = new ComboLineColumnChartData(columnChartData, lineChartData);

                if (hasAxes) {
                    Axis axisX = new Axis(axisValues).setHasLines(true);
                    axisX.setTextColor(getResources().getColor(R.color.white));
                    axisX.setLineColor(getResources().getColor(R.color.l_chart_grid_line2));
                    // density_text is 1, so the three known filters give size 6 and any other code
                    // gives 8.
                    switch (filterNum) {
                        case 6:
                            axisX.setTextSize((int) (6 * density_text));
                            break;
                        case 3:
                            axisX.setTextSize((int) (6 * density_text));
                            break;
                        case 2:
                            axisX.setTextSize((int) (6 * density_text));
                            break;
                        default:
                            axisX.setTextSize((int) (8 * density_text));
                            break;
                    }

                    Axis axisY = new Axis().setHasLines(true);
                    axisY.setLineColor(getResources().getColor(R.color.l_chart_grid_line2));
                    axisY.setTextSize(10);
                    if (hasAxesNames) {
                        // A single-space name is set on the Y axis, so its title shows blank.
                        axisY.setName(" ");
                    }
                    data.setAxisXBottom(axisX);
                    data.setAxisYLeft(axisY);
                } else {
                    data.setAxisXBottom(null);
                    data.setAxisYLeft(null);
                }
                chart.setComboLineColumnChartData(data);
                // Period text and spinner change only once matching data has been drawn.
                setTextPeriod(textViewPeriod, graphStartDate, graphEndDate);
                chartsRefresher.setRefreshing(false);
            }

        }
    }

    @Override
    public void graphStatus(int filterNumber, int status) {
        // Status codes for the shown filter toggle the overlays: 0 shows the loading text, 2 the
        // empty-chart text, 1 and 3 hide both, and other codes change nothing. Statuses for other
        // filters are ignored.
        if (selectedFilter == filterNumber) {
            switch (status) {
                case 0:
                    loaders(true, false);
                    break;
                case 1:
                    loaders(false, false);
                    break;
                case 2:
                    loaders(false, true);
                    break;
                case 3:
                    loaders(false, false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onColumnValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {

    }

    @Override
    public void onPointValueSelected(int lineIndex, int pointIndex, PointValue value) {

    }

    @Override
    public void onValueDeselected() {

    }

    @Override
    public Loader<List<AccountObject>> onCreateLoader(int id, Bundle args) {
        // Its result goes to onLoadFinished, which hands the list to the dialog adapter; a reset
        // clears the adapter with null.
        return new AccountsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<AccountObject>> loader, List<AccountObject> data) {
        accountsAdapter.setAccounts(data);
    }

    @Override
    public void onLoaderReset(Loader<List<AccountObject>> loader) {
        accountsAdapter.setAccounts(null);
    }

    /**
     * Builds a range of month abbreviation and year, a dash, then month abbreviation and year,
     * from timestamps in seconds; the long values are multiplied by 1000 to get milliseconds.
     */
    public void setTextPeriod(TextView tv, long start, long end) {
        SimpleDateFormat sdf = new SimpleDateFormat("LLL", Locale.getDefault());
        SimpleDateFormat sdy = new SimpleDateFormat("yyyy", Locale.getDefault());
        String s = sdf.format(new Date(start * 1000)) + " " + sdy.format(new Date(start * 1000)) + "-" + sdf.format(new Date(end * 1000)) + " " + sdy.format(new Date(end * 1000));
        tv.setText(s);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // root is found on first use; both it and the activity's content view are needed to move
        // the panel between them.
        if (root == null && getView() != null)
            root = (RelativeLayout) getView().findViewById(R.id.relativeLayoutFinance);
        ViewGroup content = (ViewGroup) getActivity().findViewById(android.R.id.content);
        // Stored before moving the panel so later scrolls and resets, including the one below, see
        // the new orientation.
        orientation = newConfig.orientation;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the panel leaves root and fills the activity's content view, where the
            // scroll-driven margin logic no longer runs.
            root.removeView(chartsRefresher);
            content.addView(chartsRefresher, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            content.removeView(chartsRefresher);
            // Back in portrait it returns to root with its saved params, whose topMargin may still
            // be negative from scrolling, and then animates to 0.
            root.addView(chartsRefresher, chartsRefresherParams);
            resetChartsPanelPosition();
        }
    }

    public void loaders(boolean chartLoader, boolean chartEmpty) {
        // Without a view, a status report touches nothing; otherwise each flag shows its text view
        // or removes it from the layout.
        if (getView() != null) {
            if (chartLoader) {
                textViewLoaderChart.setVisibility(View.VISIBLE);
            } else {
                textViewLoaderChart.setVisibility(View.GONE);
            }
            if (chartEmpty) {
                textViewEmptyChart.setVisibility(View.VISIBLE);
            } else {
                textViewEmptyChart.setVisibility(View.GONE);
            }
        }
    }
}
