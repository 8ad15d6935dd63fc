/*
 * Welcome screen with three buttons and a pager of tour pages under a circle indicator. Each
 * button tap records an event through MainApplication.mixpanel and then opens login, the request
 * form or the anonymous chat. Opening login also finishes this screen. The static pendingFadeIn
 * flag applies a fade transition on the next resume and is then cleared.
 */
package ru.rennezo.beat24.firstdownload;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.firstenter.LoginActivity;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
    private Button buttonSubmitRequest;
    private SharedPreferences sPrefTokenLogin;
    final String LOG_TAG = "Welcome";
    TextView testText;
    String extraText = "";
    private RelativeLayout background;
    /**
     * Static so it can be set while this activity is not running; onResume reads it and clears it.
     */
    static boolean pendingFadeIn = false;
    static boolean pin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        background = (RelativeLayout) findViewById(R.id.asdasd);

        sPrefTokenLogin = getSharedPreferences("userIdToken", MODE_PRIVATE);

        buttonSubmitRequest = (Button) findViewById(R.id.buttonSubmitRequest);
        Button buttonAskQuestion = (Button) findViewById(R.id.buttonAskQuestion);
        Button buttonLogin = (Button) findViewById(R.id.buttonLogin);

        buttonAskQuestion.setOnClickListener(this);
        buttonLogin.setOnClickListener(this);
        buttonSubmitRequest.setOnClickListener(this);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The adapter has three pages, so a limit of 4 keeps every page alive once created.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(new PreviewFragmentAdapter(getSupportFragmentManager()));
        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        titleIndicator.setFillColor(Color.parseColor("#FFFFFF")); //circle filled background color
        // Radius and stroke width are given in dp and converted to pixels by dpToPx.
        titleIndicator.setRadius(dpToPx(4)); //circle radius dp to px
        titleIndicator.setStrokeColor(getResources().getColor(R.color.m_text)); //circle stroke color
        titleIndicator.setStrokeWidth(dpToPx(1)); //circle stroke width dp to px
        titleIndicator.setViewPager(pager);

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonLogin:

                MainApplication.mixpanel.track("Тап по кнопке \"Вход\"", null);

                startActivity(new Intent(this, LoginActivity.class));
                // Finishing here means Back from login does not return to this screen.
                finish();
                break;

            case R.id.buttonSubmitRequest:

                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                MainApplication.mixpanel.track("Тап по кнопке \"Оставить заявку\"", null);

                startActivity(new Intent(this, SubmitRequestActivity.class));

                break;

            case R.id.buttonAskQuestion:

                MainApplication.mixpanel.track("Тап по кнопке \"Задать вопрос\"", null);

                startActivity(new Intent(this, FirstChatLazyActivity.class));
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingFadeIn) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        // Cleared every time, so the fade runs at most once per setting of the flag.
        pendingFadeIn = false;
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales by xdpi over the default density of 160; e.g. xdpi 320 turns 4 dp into 8 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
