/*
 * Hosts the PIN screen and runs it as three stages: create, repeat and enter. onCreate may first
 * send the user to LoginActivity based on stored preferences, then shows a PinCodeFragment whose
 * stage comes from the intent extras. The fragment reports each full entry through pinEntered.
 * Create keeps the entry and swaps in a repeat fragment. Repeat compares the two entries and, on a
 * match, sets MainApplication.key from md5 of the PIN plus a fixed suffix. Enter opens
 * SecurePreferences with that same derived value and accepts the PIN only if "token" reads back
 * non-empty.
 */
package ru.rennezo.beat24.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.MainMenuActivity;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.core.CoreActivity;
import ru.rennezo.beat24.core.CoreApplication;
import ru.rennezo.beat24.core.EmptyActivity;
import ru.rennezo.beat24.firstenter.LoginActivity;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.utils.SecurePreferences;

public class PinCodeActivity extends CoreActivity implements PinCodeFragment.PinCodeFragmentCallbacks{
	public static final int TYPE_CREATE_PIN  = 1;
	public static final int TYPE_REPEAT_PIN  = 2;
	public static final int TYPE_ENTER_PIN   = 3;

	public static final String KEY_TYPE = "type";

	/**
	 * Current stage, set from the extras and changed by pinEntered and choseAnotherPin;
	 * onBackPressed switches on it.
	 */
	int type;
	/**
	 * First entry from the create stage, kept only in memory until the repeat stage compares
	 * against it.
	 */
	private String passwordRepeat = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sPrefKostil = getSharedPreferences("kostil", Context.MODE_PRIVATE);
		// The entry defaults to 5 while never written, so on the first run LoginActivity opens
		// once and 1 is stored, and later runs skip this block.
		int val = sPrefKostil.getInt("number", 5);

		if(val==5){
			SharedPreferences.Editor editor=sPrefKostil.edit();
			editor.putInt("number",1);
			editor.apply();
			startActivity(new Intent(this, LoginActivity.class));
		}

		SharedPreferences sPref = getSharedPreferences("userIdToken", Context.MODE_PRIVATE);
		String numberPhone = sPref.getString("login", "");

		if(numberPhone.isEmpty()){
			if(val!=5) startActivity(new Intent(this, LoginActivity.class)); // else it is open already
			finish();
		}

		//UI
		Bundle extras = getIntent().getExtras();
		// Without extras no fragment is added and type stays 0, which matches no case in
		// onBackPressed.
		if (extras != null) {
			type = extras.getInt(KEY_TYPE);

			// A recreated PIN entry keeps its restored fragment, and with it the count of failed tries.
			if (savedInstanceState == null || type != TYPE_ENTER_PIN)
				getSupportFragmentManager().beginTransaction().
						replace(android.R.id.content,
								PinCodeFragment.getInstance(type)).
						commit();
		}
	}

	/**
	 * Returning false makes the fragment play its error animation and count a failed try; the
	 * create stage always returns true.
	 */
	@Override
	public boolean pinEntered(int type, String password) {
		if (type == TYPE_CREATE_PIN) {
			passwordRepeat = password;
			this.type = TYPE_REPEAT_PIN;

			getSupportFragmentManager().beginTransaction().
					setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left).
					replace(android.R.id.content, PinCodeFragment.getInstance(TYPE_REPEAT_PIN)).
					commit();
		} else if (type == TYPE_REPEAT_PIN) {

			if (passwordRepeat.equals(password)) {

				// For PIN 1234 this hashes the string "1234ipoteka"; the enter stage must derive
				// the same value to open the secure store.
				MainApplication.key = md5(password + "ipoteka");

				SharedPreferences sPref = getSharedPreferences("first_time", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sPref.edit();
				editor.putString("val", "1");
				editor.apply();

				CoreApplication.unlock(this);
				// NEW_TASK together with CLEAR_TASK drops this screen and everything below it from
				// the back stack.
				startActivity(new Intent(this, MainMenuActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

			} else {
				return false;
			}

		} else if(type == TYPE_ENTER_PIN){

			// The store is opened with a key derived from the typed PIN, so a PIN counts as right
			// only when "token" reads back non-empty under it.
			SecurePreferences preferences = new SecurePreferences(this, "token", md5(password + "ipoteka"), true);

			// The first branch also fills MainApplication.key when it is still empty; the second
			// keeps the key already set.
			if (!TextUtils.isEmpty(preferences.getString("token")) && MainApplication.key.equals("")) {
				MainApplication.key = md5(password + "ipoteka");
				CoreApplication.unlock(this);
				finish();
			} else if (!TextUtils.isEmpty(preferences.getString("token"))) {
				CoreApplication.unlock(this);
				finish();
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		EMP.d(this, "onBackPressed()" + type);
		// Back does nothing in the create stage, leaves through a cleared new task with
		// EmptyActivity in the enter stage, and returns to create from repeat.
		switch (type) {
			case TYPE_CREATE_PIN:
				break;
			case TYPE_ENTER_PIN:
				Intent intent = new Intent(this, EmptyActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				break;
			case TYPE_REPEAT_PIN:
				choseAnotherPin();
				break;
		}
	}


	@Override
	public void choseAnotherPin() {
		// Resetting type keeps onBackPressed in step with the fragment now shown.
		type = TYPE_CREATE_PIN;
		getSupportFragmentManager().beginTransaction().
				setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right).
				replace(android.R.id.content, PinCodeFragment.getInstance(TYPE_CREATE_PIN))
				.commit();
	}

	@Override
	public void forgotPin() {
		MainApplication.mixpanel.track("Тап по ссылке «Сменить пин-код»",null);
		// The dialog can't be dismissed by tapping outside it; the positive button opens
		// LoginActivity with "forgot" set to "yes", and the negative one only closes it.
		new AlertDialog.Builder(this)
				.setTitle(Html.fromHtml("<font color=\"#2c4668\">Сбросить пин-код</font>"))
				.setMessage(Html.fromHtml("<font color=\"#2c4668\">Придется ввести основной пароль</font>"))
				.setCancelable(false)
				.setPositiveButton(Html.fromHtml("<font color=\"#2c4668\">Сбросить</font>"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								startActivity(new Intent(PinCodeActivity.this, LoginActivity.class).putExtra("forgot","yes"));
							}
						}).setNegativeButton(Html.fromHtml("<font color=\"#2c4668\">Отменить</font>"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create().show();
	}



	/**
	 * Returns the MD5 digest as lowercase hex, 32 characters, over the string's bytes in the
	 * platform default charset; if MD5 is unavailable it returns an empty string.
	 */
	public static final String md5(final String s) {
		final String MD5 = "MD5";
		String result = "";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF maps negative bytes into 0..255 and the padding keeps two
				// digits each, so byte -1 gives "ff" and byte 10 gives "0a".
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			result = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;

	}
}
