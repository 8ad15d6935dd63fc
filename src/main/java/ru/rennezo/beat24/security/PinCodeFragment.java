/*
 * Shows a four-slot PIN keypad and passes each completed entry to the hosting activity.
 * getInstance puts the stage type in the arguments; onCreateView reads it, restores failed_try and
 * lets initViews bind the buttons and set the title and visible buttons for that stage. Each digit
 * press appends to password and recolours the indicator slots. On reaching four digits it calls
 * pinEntered, and a false result plays an animation whose end clears the entry and counts a
 * failure. From the third failure on, user data is cleared and re-authentication is requested.
 * onAttach requires the activity to implement the callbacks.
 */
package ru.rennezo.beat24.security;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.core.AccManager;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;

public class PinCodeFragment extends Fragment implements View.OnClickListener
{
	public static final String KEY_TYPE = "type";
	public static final int TYPE_CREATE_PIN = 1;
	public static final int TYPE_REPEAT_PIN = 2;
	public static final int TYPE_ENTER_PIN = 3;

	private LinearLayout linearLayout;

	private PinCodeFragmentCallbacks pinCodeFragmentCallbacks;
	private int type;
	/**
	 * Saved in onSaveInstanceState and restored in onCreateView, so the count survives recreation
	 * while the typed password does not.
	 */
	private int failed_try = 0;

	private final static int PIN_CODE_SIZE = 4;

	/**
	 * Lists five ids, but initViews looks up only the first PIN_CODE_SIZE of them.
	 */
	protected static final int[] indicatorsRes = new int[]{
			R.id.textView1, R.id.textView2,
			R.id.textView3, R.id.textView4, R.id.textView5
	};

	private final View[] indicatorViews = new View[PIN_CODE_SIZE];
	private String password = "";

	public static PinCodeFragment getInstance(int type) {
		PinCodeFragment pinCodeFragment = new PinCodeFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_TYPE, type);
		pinCodeFragment.setArguments(args);
		return pinCodeFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_create_pincode_repeat, container, false);
		// The stage comes from the arguments set in getInstance, so the layout and the pinEntered
		// calls use the stage the activity chose.
		type = getArguments().getInt(KEY_TYPE);
		if (savedInstanceState != null) failed_try = savedInstanceState.getInt("failed_try");

		initViews(view);

		return view;
	}

	private void initViews(View view) {
		for (int i = 0; i < PIN_CODE_SIZE; i++) {
			indicatorViews[i] = view.findViewById(indicatorsRes[i]);
		}
		linearLayout	= ( LinearLayout ) view.findViewById(R.id.pincode_indicator);

		view.findViewById(R.id.buttonPass1).setOnClickListener(this);
		view.findViewById(R.id.buttonPass2).setOnClickListener(this);
		view.findViewById(R.id.buttonPass3).setOnClickListener(this);
		view.findViewById(R.id.buttonPass4).setOnClickListener(this);
		view.findViewById(R.id.buttonPass5).setOnClickListener(this);
		view.findViewById(R.id.buttonPass6).setOnClickListener(this);
		view.findViewById(R.id.buttonPass7).setOnClickListener(this);
		view.findViewById(R.id.buttonPass8).setOnClickListener(this);
		view.findViewById(R.id.buttonPass9).setOnClickListener(this);
		view.findViewById(R.id.buttonPass0).setOnClickListener(this);
		view.findViewById(R.id.buttonDeleteSymbol).setOnClickListener(this);

		View btnChoseAnother = view.findViewById(R.id.buttonChoseAnother);
		View btnForgotPin = view.findViewById(R.id.buttonForgotPincode);
		TextView mInfoTextView = ( TextView ) view.findViewById(R.id.pincode_title_text);
		View mInfoImage  =  view.findViewById(R.id.pincode_title_logo);
		View mInfoHelper = view.findViewById(R.id.pincode_title_sub_text);

		btnChoseAnother.setOnClickListener(this);
		btnForgotPin.setOnClickListener(this);

		// Any other type value leaves the title and buttons as the layout defines them.
		if (type == TYPE_CREATE_PIN) {
			btnChoseAnother.setVisibility(View.GONE);
			btnForgotPin.setVisibility(View.GONE);
			mInfoTextView.setText("Задайте пин-код");
			mInfoImage.setVisibility(View.GONE);
			mInfoHelper.setVisibility(View.VISIBLE);
		} else if (type == TYPE_REPEAT_PIN) {
			btnChoseAnother.setVisibility(View.VISIBLE);
			btnForgotPin.setVisibility(View.GONE);
			mInfoTextView.setText("Повторите пин-код");
			mInfoImage.setVisibility(View.GONE);
			mInfoHelper.setVisibility(View.VISIBLE);
		} else if (type == TYPE_ENTER_PIN) {
			btnChoseAnother.setVisibility(View.GONE);
			btnForgotPin.setVisibility(View.VISIBLE);
			mInfoTextView.setVisibility(View.GONE);
			mInfoImage.setVisibility(View.VISIBLE);
			mInfoHelper.setVisibility(View.INVISIBLE);
		}
	}



	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.buttonChoseAnother:
				pinCodeFragmentCallbacks.choseAnotherPin();
				break;
			case R.id.buttonForgotPincode:
				pinCodeFragmentCallbacks.forgotPin();
				break;
			case R.id.buttonPass1:
				pressPassButton("1");
				break;
			case R.id.buttonPass2:
				pressPassButton("2");
				break;
			case R.id.buttonPass3:
				pressPassButton("3");
				break;
			case R.id.buttonPass4:
				pressPassButton("4");
				break;
			case R.id.buttonPass5:
				pressPassButton("5");
				break;
			case R.id.buttonPass6:
				pressPassButton("6");
				break;
			case R.id.buttonPass7:
				pressPassButton("7");
				break;
			case R.id.buttonPass8:
				pressPassButton("8");
				break;
			case R.id.buttonPass9:
				pressPassButton("9");
				break;
			case R.id.buttonPass0:
				pressPassButton("0");
				break;
			case R.id.buttonDeleteSymbol:
				pressButtonDelete();
				break;
		}
	}

	public void pressPassButton(String key) {
		LOG.d("passwordBefore: ", password + ", l: " +password.length());
		// Presses beyond four digits add nothing.
		if (password.length() < PIN_CODE_SIZE) {
			password += key;
			updateIndicatorsState();
		}

		// Holds only when the length is exactly four, so pinEntered runs on the press that fills
		// the last slot; a further digit press before the entry is cleared calls it again with the
		// same four digits.
		if (password.length() >= PIN_CODE_SIZE && password.length() <= PIN_CODE_SIZE) {
			boolean pinConfirmed = pinCodeFragmentCallbacks.pinEntered(type, password);
			if (!pinConfirmed) {
				showError();
			}
		}
	}

	public void pressButtonDelete() {
		LOG.d("passwordBeforeDel: ", password+ "" );
		// Delete on an empty entry does nothing.
		if (password.length() != 0) {
			password = password.substring(0, password.length() - 1);
			updateIndicatorsState();
		}
		LOG.d("passwordAfterDel: ", password+ "" );
	}

	private void updateIndicatorsState() {
		EMP.d(this, "updateIndicatorsState() " + password);
		// The two loops cover disjoint ranges: for two digits entered, slots 2 and 3 get the plain
		// background and slots 0 and 1 the blue one.
		for (int i = password.length(); i < PIN_CODE_SIZE; i++) {
			indicatorViews[i].setBackgroundResource(R.drawable.rounded_txt);
		}
		for (int i = 0; i < password.length(); i++) {
			indicatorViews[i].setBackgroundResource(R.drawable.rounded_txt_blue);
		}
	}
	private void showError() {
		Animation wobbleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
		wobbleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing happens only when the animation ends, so the filled slots stay visible
				// while it plays.
				password = "";
				failed_try += 1;
				// The count never goes back down in this fragment, so the fourth and later
				// failures also clear data and request re-authentication.
				if (failed_try >= 3) {
					AccManager.clearUserData(getActivity());
					AccManager.requestReAuth(getActivity());
				}
				updateIndicatorsState();
			}

		});
		linearLayout.startAnimation(wobbleAnimation);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time so that a host without the callbacks can't reach the null
		// dereference in onClick or pressPassButton.
		if (!(activity instanceof PinCodeFragmentCallbacks)) {
			throw new RuntimeException("Parent activity must implement " + PinCodeFragmentCallbacks.class.getSimpleName() + " interface");
		}
		pinCodeFragmentCallbacks = ( PinCodeFragmentCallbacks ) activity;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key matches the one read back in onCreateView.
		outState.putInt("failed_try", failed_try);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	/**
	 * The host must implement this: pinEntered returns whether the entry was accepted, and the
	 * other two handle the "choose another" and "forgot" buttons.
	 */
	public interface PinCodeFragmentCallbacks {
		boolean pinEntered(int type, String password);

		void choseAnotherPin();

		void forgotPin();
	}
}
