/*
 * Collects a name, a phone and an optional comment, and once the first two are non-blank builds a
 * plain-text request and offers it to the apps that take an email-type ACTION_SEND. Each tap on
 * send checks the fields again, and only the first empty required field gets an error. Up calls
 * finish(), which sets MainActivity's flag before the activity closes.
 */
package ru.rennezo.beat24.firstdownload;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.utils.CustomEditText;
import ru.rennezo.beat24.utils.FontManager;

/**
 * "Оставить заявку" from the welcome tour: a short form whose request is handed to a mail app
 * through a chooser, as the account requisites are. There is no server call for it.
 */
public class SubmitRequestActivity extends Activity implements View.OnClickListener {

    private CustomEditText name;
    private CustomEditText phone;
    private CustomEditText comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_request);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.color.trans);
            actionBar.setTitle("Оставить заявку");
        }

        // The casts need these ids to be CustomEditText views in activity_submit_request, or a
        // ClassCastException is thrown.
        name = (CustomEditText) findViewById(R.id.request_name);
        phone = (CustomEditText) findViewById(R.id.request_phone);
        comment = (CustomEditText) findViewById(R.id.request_comment);
        findViewById(R.id.request_send).setOnClickListener(this);

        // Runs after setContentView, so every view reached from the decor view's root gets the
        // typeface.
        FontManager.getInstance(this).apply(getWindow().getDecorView().getRootView(), FontManager.TYPEFACE.ROBOTO_REGULAR);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.request_send:
                // Closes any popup left from the last try before the fields are checked again.
                name.setError(null);
                phone.setError(null);
                comment.setError(null);
                // The text is trimmed first, so a name of only spaces counts as empty. Name is
                // checked before phone, and break skips sending, so one error shows per tap.
                if (TextUtils.isEmpty(name.getText().toString().trim())) {
                    name.requestFocus();
                    name.setError("Укажите компанию или имя");
                    break;
                }
                if (TextUtils.isEmpty(phone.getText().toString().trim())) {
                    phone.requestFocus();
                    phone.setError("Укажите телефон");
                    break;
                }
                // Tracked only after both checks pass, so the event counts the taps that reach the
                // chooser.
                MainApplication.mixpanel.track("Тап по кнопке \"Отправить заявку\"", null);

                // With name "A", phone "123" and no comment, the body is "Компания или имя
                // A\nТелефон 123\n".
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Компания или имя ")
                        .append(name.getText().toString().trim())
                        .append("\n");
                stringBuilder.append("Телефон ")
                        .append(phone.getText().toString().trim())
                        .append("\n");
                // The comment line is added only when the trimmed comment is non-blank.
                if (!TextUtils.isEmpty(comment.getText().toString().trim())) {
                    stringBuilder.append("Комментарий ")
                            .append(comment.getText().toString().trim())
                            .append("\n");
                }
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // No recipient extra is set, so the user enters the address in the mail app.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Заявка на открытие счета");
                emailIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
                startActivity(Intent.createChooser(emailIntent, "Отправить заявку..."));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this activity instead of navigating to a parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        // The welcome screen plays its fade once when it comes back.
        MainActivity.pendingFadeIn = true;
        super.finish();
    }
}
