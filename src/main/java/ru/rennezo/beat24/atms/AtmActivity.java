/*
 * Shows ATMs on three swipeable pages (a nearest list, a map and a metro list) under a tab
 * indicator, and holds the filter selection that the pages share. The filter dialog edits
 * checkboxes that start from filterArray. Only its positive button writes them back, tells each
 * page through the adapter, and invalidates the menu so that onPrepareOptionsMenu recolors the
 * filter icon. getFilter turns the selection into a bit mask.
 */
package ru.rennezo.beat24.atms;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.atms.distance.AtmsListFragment;
import ru.rennezo.beat24.atms.map.AtmMapFragment;
import ru.rennezo.beat24.atms.metro.AtmsMetroListFragment;
import ru.rennezo.beat24.core.CoreActivity;

public class AtmActivity extends CoreActivity {
	private ProgressDialog progressDialog;

	public AtmsPagerAdapter adapter;
	public ViewPager pager;
	
	/**
	 * Index 0 means all ATMs, 1 round the clock, 2 cash in and 3 cash out, matching the dialog's
	 * checkboxes and getFilter.
	 */
	public boolean[] filterArray = new boolean[4];
	private ArrayList<Fragment> fragments = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_atms);
		// Only "all" starts selected, so getFilter returns 0 until the user picks a specific
		// filter.
		this.filterArray = new boolean[] { true, false, false, false, false };
		// The adapter creates the three page fragments once and keeps them, which lets the dialog
		// cast and call them later.
		adapter = new AtmsPagerAdapter(getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.atm_pager);
		// With only three pages, a limit of 4 keeps all fragments attached, so swiping never
		// destroys the map or a list.
		pager.setOffscreenPageLimit(4);
		pager.setAdapter(adapter);

		TabPageIndicator pageIndicator = (TabPageIndicator) findViewById(R.id.atm_indicator);
		// The indicator takes its tab labels from the adapter's getPageTitle.
		pageIndicator.setViewPager(pager);
		
		initActionBar();

		// Neither a back press nor a touch outside dismisses this dialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
	}
	
	private void initActionBar() {
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.color.trans);
		actionBar.setTitle("Банкоматы");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The filter must be the first menu item; its icon turns blue while "all" is selected.
		// This runs again after invalidateOptionsMenu in the dialog.
		if(this.filterArray[0])
			menu.getItem(0).setIcon(R.drawable.ic_filter_blue);
		else
			menu.getItem(0).setIcon(R.drawable.ic_filter);
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean result;
		switch (id) {
		// Up navigation just closes this activity.
		case android.R.id.home:
			finish();
			result = true;
			break;
		case R.id.filter:
			showFilter(this);
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.atm, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	public void showFilter(Activity activity) {
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated with a null root because the AlertDialog supplies the parent.
		View dialoglayout = inflater.inflate(R.layout.checkbox, null);
		final CheckBox checkBoxAll = (CheckBox) dialoglayout.findViewById(R.id.checkboxAll);
		final CheckBox checkBoxAllTime = (CheckBox) dialoglayout.findViewById(R.id.checkboxAllTime);
		final CheckBox checkBoxCashIn = (CheckBox) dialoglayout.findViewById(R.id.checkboxCashIn);
		final CheckBox checkBoxCashOut = (CheckBox) dialoglayout.findViewById(R.id.checkboxCashOut);
		// Checkboxes start from the saved selection; closing the dialog any way other than the
		// positive button leaves filterArray unchanged.
		checkBoxAll.setChecked(filterArray[0]);
		checkBoxAllTime.setChecked(filterArray[1]);
		checkBoxCashIn.setChecked(filterArray[2]);
		checkBoxCashOut.setChecked(filterArray[3]);

		// "All" and the specific filters exclude each other; with nothing specific chosen "All" is checked again
		View.OnClickListener checkListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trace: tapping "All" clears the other three, then finds none checked and forces
				// "All" on, even if the tap had unchecked it. Tapping a specific box clears "All",
				// and unchecking the last specific box checks "All" again.
				if (v.getId() == R.id.checkboxAll) {
					checkBoxAllTime.setChecked(false);
					checkBoxCashIn.setChecked(false);
					checkBoxCashOut.setChecked(false);
					if (!checkBoxAllTime.isChecked() && !checkBoxCashIn.isChecked() && !checkBoxCashOut.isChecked()
							&& !checkBoxAllTime.isChecked())
						checkBoxAll.setChecked(true);
				} else {
					checkBoxAll.setChecked(false);
					if (!checkBoxAllTime.isChecked() && !checkBoxCashIn.isChecked() && !checkBoxCashOut.isChecked()
							&& !checkBoxAllTime.isChecked())
						checkBoxAll.setChecked(true);
				}
			}
		};

		checkBoxAll.setOnClickListener(checkListener);
		checkBoxAllTime.setOnClickListener(checkListener);
		checkBoxCashIn.setOnClickListener(checkListener);
		checkBoxCashOut.setOnClickListener(checkListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialoglayout)
				.setCancelable(true)
				.setPositiveButton(Html.fromHtml("<font color=\"#19bbff\">Показать</font>"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The edits are saved only here, and then each of the three pages
								// is told through adapter.getItem, which returns the instances the
								// pager holds.
								filterArray[0] = checkBoxAll.isChecked();
								filterArray[1] = checkBoxAllTime.isChecked();
								filterArray[2] = checkBoxCashIn.isChecked();
								filterArray[3] = checkBoxCashOut.isChecked();
								((AtmsListFragment) adapter.getItem(AtmsPagerAdapter.DISTANCE)).onFilterChanged();
								((AtmMapFragment) adapter.getItem(AtmsPagerAdapter.MAP)).onFilterChanged();
								((AtmsMetroListFragment) adapter.getItem(AtmsPagerAdapter.METRO)).onFilterChanged();
								// Triggers onPrepareOptionsMenu, so the icon reflects the new
								// value of filterArray[0].
								invalidateOptionsMenu();
							}
						}).show();
	}
	
	// Bit mask of the selected filters: 1 - round the clock, 2 - cash in, 4 - cash out
	public int getFilter() {
		// Example: round the clock plus cash out gives 1 + 4 = 5; index 0 adds nothing, so "all"
		// alone gives 0.
		int result = 0;
		if (this.filterArray[1]) ++result;
		if (this.filterArray[2]) result+=2;
		if (this.filterArray[3]) result+=4;
		return result;
	}
	
	
	
}
