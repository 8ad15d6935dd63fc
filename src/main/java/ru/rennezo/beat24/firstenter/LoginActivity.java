package ru.rennezo.beat24.firstenter;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.api.DigestAuth;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.security.PinCodeActivity;
import ru.rennezo.beat24.utils.FontManager;

/**
 * Login with the main password. A plain Activity, so the PIN lock never covers it.
 * <p>
 * The credentials go into a new DigestAuth that stays in MainApplication.digestToken: it keeps the
 * user, password, realm and salt in memory, so the first request after the PIN is set stores HA1
 * under the new PIN key. Extras: "forgot"="yes" (a new PIN after "Сменить пин-код"),
 * "logout"=true (the session ended).
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText editTextLogin;
    private EditText editTextPassword;
    private Button buttonEnter;
    private TextView textViewError;
    private ImageView loader;
    private LoginTask loginTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setIcon(R.color.trans);
            actionBar.setTitle("Вход");
        }

        editTextLogin = (EditText) findViewById(R.id.editTextLogin);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        buttonEnter = (Button) findViewById(R.id.buttonEnter);
        textViewError = (TextView) findViewById(R.id.textViewError);
        loader = (ImageView) findViewById(R.id.imageViewLoader);
        MainApplication.setLoaderSize(loader);
        buttonEnter.setOnClickListener(this);

        editTextLogin.setText(getSharedPreferences("userIdToken", Context.MODE_PRIVATE).getString("login", ""));

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("logout", false)) {
            showError("Сеанс завершен. Войдите снова");
        } else if (extras != null && "yes".equals(extras.getString("forgot"))) {
            showError("Введите пароль, чтобы задать новый пин-код");
        }

        FontManager.getInstance(this).apply(getWindow().getDecorView().getRootView(), FontManager.TYPEFACE.ROBOTO_REGULAR);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonEnter:
                String login = editTextLogin.getText().toString().trim();
                String password = editTextPassword.getText().toString();
                if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
                    showError("Введите логин и пароль");
                    break;
                }
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                MainApplication.mixpanel.track("Тап по кнопке \"Войти\"", null);

                SharedPreferences.Editor editor = getSharedPreferences("userIdToken", Context.MODE_PRIVATE).edit();
                editor.putString("login", login);
                editor.apply();

                // clear = true: the first digest header wipes the HA1 of an earlier login and the
                // first_time flag, so a PIN is created anew after this login. No PIN key until then,
                // so no earlier PIN finds the HA1 stored now.
                MainApplication.key = "";
                MainApplication.digestToken = new DigestAuth(getApplicationContext(), login, password, true);

                textViewError.setVisibility(View.GONE);
                loader.setVisibility(View.VISIBLE);
                ((AnimationDrawable) loader.getBackground()).start();
                buttonEnter.setEnabled(false);
                loginTask = new LoginTask();
                loginTask.execute();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginTask != null) {
            loginTask.cancel(false);
        }
    }

    private void showError(String error) {
        textViewError.setText(error);
        textViewError.setVisibility(View.VISIBLE);
    }

    /**
     * Calls login/login. On success the SignalR token is kept and the PIN is created next.
     */
    private class LoginTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            String result = ApiCommands.login();
            LOG.d("login", result);
            try {
                return new JSONObject(result);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            loader.setVisibility(View.GONE);
            buttonEnter.setEnabled(true);
            if (result == null || !result.optBoolean("success", false)) {
                String message = result != null ? result.optString("message", "") : "";
                showError(TextUtils.isEmpty(message) ? "Неверный логин или пароль" : message);
                return;
            }
            SharedPreferences.Editor editor = getSharedPreferences("userIdToken", Context.MODE_PRIVATE).edit();
            JSONObject data = result.optJSONObject("result");
            if (data != null) {
                editor.putString("tokenHub", data.optString("token", ""));
            }
            editor.apply();

            // The PIN screen opens the login once more while "kostil" is unset; it was just done.
            getSharedPreferences("kostil", Context.MODE_PRIVATE).edit().putInt("number", 1).apply();

            startActivity(new Intent(LoginActivity.this, PinCodeActivity.class).putExtra(PinCodeActivity.KEY_TYPE, PinCodeActivity.TYPE_CREATE_PIN));
            finish();
        }
    }
}
