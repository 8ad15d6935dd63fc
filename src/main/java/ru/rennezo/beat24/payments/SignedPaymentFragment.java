/*
 * Shows one payment's details. The view opens with an animated loader and hidden content, then
 * starts a loader for the payment ID passed in the arguments. onLoadFinished fills the text
 * fields, sets the status label and its colour, then swaps the loader for the content and the
 * repeat button. The loaded payment is kept in a field, and the repeat button uses it to open
 * SignPaymentActivity with that payment's data. Until a non-null payment arrives, the loader stays
 * visible and the repeat button stays hidden.
 */
package ru.rennezo.beat24.payments;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.core.CoreFragment;
import ru.rennezo.beat24.objects.Payment;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.Symbols;

public class SignedPaymentFragment extends CoreFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Payment> {

	private TextView amount;
	private TextView corrInfo;
	private TextView acc;
	private TextView description;
	private TextView date;
	private TextView name;
	private TextView status;
	private ImageView loader;

	/**
	 * Set by onLoadFinished, possibly to null; onClick skips starting the activity while it is
	 * null but still tracks the event.
	 */
	private Payment payment;

	/**
	 * The ID travels in the fragment arguments so it survives recreation; onCreateView copies it
	 * into the loader's bundle.
	 */
	public static SignedPaymentFragment newInstance(int paymentID) {
		SignedPaymentFragment fragment = new SignedPaymentFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("paymentID", paymentID);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_signed_payment, container, false);

		amount = (TextView) view.findViewById(R.id.payment_amount);
		corrInfo = (TextView) view.findViewById(R.id.payment_corr_info);
		acc = (TextView) view.findViewById(R.id.payment_acc);
		description = (TextView) view.findViewById(R.id.payment_description);
		date = (TextView) view.findViewById(R.id.payment_date);
		name = (TextView) view.findViewById(R.id.payment_name);
		status = (TextView) view.findViewById(R.id.textViewStatus);
		loader = (ImageView) view.findViewById(R.id.payment_loader);
		MainApplication.setLoaderSize(loader);

		// Assumes the loader image's background is an AnimationDrawable; the cast throws
		// otherwise.
		AnimationDrawable frameAnimation = (AnimationDrawable) loader.getBackground();
		frameAnimation.start();

		Bundle bundle = new Bundle();
		bundle.putInt("paymentID", getArguments().getInt("paymentID"));

		view.findViewById(R.id.payment_repeat).setVisibility(View.GONE);
		view.findViewById(R.id.payment_info_container).setVisibility(View.GONE);
		view.findViewById(R.id.payment_loader).setVisibility(View.VISIBLE);

		view.findViewById(R.id.payment_repeat).setOnClickListener(this);

		// ID 0 is the only loader here; initLoader reuses an existing loader with this ID, so
		// after recreation a finished result is delivered again rather than loaded anew.
		getLoaderManager().initLoader(0, bundle, this);

		FontManager.getInstance(getActivity()).apply(view, FontManager.TYPEFACE.ROBOTO_REGULAR);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.payment_repeat:
				trackEvent(Events.PAYMENT_REPEAT_OPEN);
				if (payment != null) {
					// The amount is passed as a string and the creation time is widened to double,
					// so the receiving activity must read these extras with matching types.
					startActivity(new Intent(getActivity(), SignPaymentActivity.class)
											.putExtra("paymentId", payment.id)
											.putExtra("description", payment.description)
											.putExtra("header", String.valueOf(payment.amount))
											.putExtra("time", (double) payment.dateCreated)
											.putExtra("accept", SignButtonFragment.ACCEPT_REPEAT)
											.putExtra("currency", payment.currency)
					);
				}
				break;
		}
	}

	@Override
	public Loader<Payment> onCreateLoader(int id, Bundle args) {
		// args is the bundle built in onCreateView, so the ID always comes from the fragment
		// arguments.
		return new PaymentInfoLoader(getActivity(), args.getInt("paymentID"));
	}

	@Override
	public void onLoadFinished(Loader<Payment> loader, Payment payment) {
		this.payment = payment;
		if (payment != null) {
			name.setText(payment.corrFullName);
			// Locale.ENGLISH forces a dot as decimal separator: an amount of 1234.5 becomes
			// "1234.50" followed by the currency symbol.
			amount.setText(String.format(Locale.ENGLISH, "%.2f", payment.amount) + Symbols.getCurrency(payment.currency));
			acc.setText(payment.accName);
			// dateCreated is read as seconds since the epoch and converted to milliseconds for
			// Date; the month name follows the device locale.
			date.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(new Date(TimeUnit.SECONDS.toMillis(payment.dateCreated))));
			String datKpp = payment.corrKpp;
			// An empty or null KPP is shown as "0".
			if (TextUtils.isEmpty(datKpp)) {
				datKpp = "0";
			}
			corrInfo.setText("на счет " + payment.corrAccNumber + " в " + payment.corrBankName + "\nИНН " + payment.corrInn + " КПП " + datKpp + "\nБИК " + payment.corrBankBik);

			// A null ndsText becomes an empty string, so the description then ends with a trailing
			// space.
			description.setText(payment.description + " " + (payment.ndsText == null ? "" : payment.ndsText));

			fillPaymentStatus(status, payment.status);
			// Runs after fillPaymentStatus so its text and colour win for the new-and-signed case;
			// "new" has no case in the switch and would otherwise leave the label empty in blue.
			kostil(status, payment);

			// The result can arrive while the fragment has no view; the visibility swap is skipped
			// then.
			if (getView() != null) {
				View view = getView();
				view.findViewById(R.id.payment_loader).setVisibility(View.GONE);
				view.findViewById(R.id.payment_repeat).setVisibility(View.VISIBLE);
				view.findViewById(R.id.payment_info_container).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Payment> loader) {
	}

	public void fillPaymentStatus(TextView status, String statusText) {
		String status_str = "";
		// Blue is the default, so an unrecognised status shows an empty label in blue.
		int color = getResources().getColor(R.color.status_blue);

		// With a null view or an empty status, the label keeps whatever it showed before.
		if (status != null && !TextUtils.isEmpty(statusText)) {
			switch (statusText) {
				case "draft":
					status_str = "Черновик";
					color = getResources().getColor(R.color.status_grey);
					break;
				case "imported":
					status_str = "Импортирован";
					color = getResources().getColor(R.color.status_blue);
					break;
				case "send":
					status_str = "В обработке";
					color = getResources().getColor(R.color.status_blue);
					break;
				case "end":
					status_str = "Исполнен";
					color = getResources().getColor(R.color.status_green);
					break;
				case "for_send":
					status_str = "В обработке";
					color = getResources().getColor(R.color.status_blue);
					break;
				case "for_send_abs":
					status_str = "В обработке";
					color = getResources().getColor(R.color.status_blue);
					break;
				case "for_cancel":
					status_str = "Отменяется";
					color = getResources().getColor(R.color.status_grey);
					break;
				case "cancel":
					status_str = "Отменён";
					color = getResources().getColor(R.color.status_grey);
					break;

				case "for_decline":
					status_str = "Отказывается";
					color = getResources().getColor(R.color.status_red);
					break;
				case "decline":
					status_str = "Отказан";
					color = getResources().getColor(R.color.status_red);
					break;
				case "delete":
					status_str = "Удален";
					color = getResources().getColor(R.color.status_blue);
					break;
			}

			status.setText(status_str);
			status.setTextColor(color);
		}
	}

	// A new payment that is already signed is shown as being processed
	public void kostil(TextView status, Payment payment) {
		// Constant-first equals means a null status or signStatus just skips the override.
		if ("new".equals(payment.status) && "Signed".equals(payment.signStatus)) {
			int color = getResources().getColor(R.color.status_blue);
			status.setText("В обработке");
			status.setTextColor(color);
		}
	}

}
