/*
 * Shows one cash-flow transaction built from five string extras of the starting intent: time,
 * description, counterpart, amount and currency. A minus sign in the amount text selects the debit
 * title, red colour and counterparty label; any other amount keeps the credit title and green
 * colour. The action bar's up arrow closes the screen.
 */
package ru.rennezo.beat24.dashboard.cashflow;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.core.CoreActivity;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.Symbols;

public class CashFlowDetails extends CoreActivity {

	private String description;
	private String amount;
	private String time;
	private String counterpart;
	private String currency;

	private static final String ARG_DESCRIPTION = "description";
	private static final String ARG_AMOUNT = "amount";
	private static final String ARG_TIME = "time";
	private static final String ARG_COUNTERPART = "counterpart";
	private static final String ARG_CURRENCY = "currency";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without extras every field stays null, and the amount extra must hold a numeric string
		// because it is parsed as a double below.
		if (getIntent().getExtras() != null) {
			description = getIntent().getExtras().getString(ARG_DESCRIPTION);
			amount = getIntent().getExtras().getString(ARG_AMOUNT);
			time = getIntent().getExtras().getString(ARG_TIME);
			counterpart = getIntent().getExtras().getString(ARG_COUNTERPART);
			currency = getIntent().getExtras().getString(ARG_CURRENCY);
		}

		setContentView(R.layout.fragment_cashflow_details);

		// Shows the Title
		final ActionBar actionbar = this.getActionBar();
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setIcon(R.color.trans);

		TextView amountText = (TextView) this.findViewById(R.id.textView5);
		TextView counterPartText = (TextView) this.findViewById(R.id.textView3);
		// Clearing the backgrounds and disabling the amount and counterpart views leaves them as
		// display-only text; the description field also loses its background.
		amountText.setBackgroundDrawable(null);
		counterPartText.setBackgroundDrawable(null);
		this.findViewById(R.id.editText3).setBackgroundDrawable(null);
		amountText.setEnabled(false);
		counterPartText.setEnabled(false);

		((TextView) this.findViewById(R.id.textView7)).setText(time);
		((TextView) this.findViewById(R.id.editText3)).setText(description);
		counterPartText.setText(counterpart);
		FontManager.getInstance(this).apply(amountText, FontManager.TYPEFACE.ROBOTO_REGULAR);
		// The amount is formatted by Symbols.withKopeiki and then followed by Symbols.getCurrency
		// for the currency extra.
		amountText.setText(Symbols.withKopeiki(Double.parseDouble(amount)) + Symbols.getCurrency(currency));
		((TextView) this.findViewById(R.id.textView5)).setTextColor(getResources().getColor(
				R.color.l_cash_money_green));
		// The sign comes from the raw text, not the parsed value. "-50.00" turns the amount red
		// and sets the debit title, while "50.00" keeps the green set just above and the credit
		// title.
		if (amount.contains("-")) {
			actionbar.setTitle("Списание средств");
			((TextView) this.findViewById(R.id.textView5)).setTextColor(getResources().getColor(R.color.l_cash_money_red));
			((TextView) this.findViewById(R.id.textView11)).setText("На счет контрагента");
		} else {
			actionbar.setTitle("Поступление средств");
		}

	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate finishes the activity, and the item is still passed on
		// to the superclass.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
