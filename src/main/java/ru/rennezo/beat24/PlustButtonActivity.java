/*
 * Shows a full-screen overlay that fades in and logs its opening to Mixpanel. Taps on the close
 * icon or the background dismiss it without a transition. One button opens RepeatPaymentActivity
 * and the other opens ChatActivity with Id -1, and each logs a tap event first.
 */
package ru.rennezo.beat24;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;

import ru.rennezo.beat24.chat.ChatActivity;
import ru.rennezo.beat24.core.CoreActivity;
import ru.rennezo.beat24.payments.repeatpayment.RepeatPaymentActivity;

public class PlustButtonActivity extends CoreActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plust_button);

        MainApplication.mixpanel.track("Тап на кнопку «Добавить» // плюс в правом верхнем углу", null);
        // The root layout is itself clickable, so a tap anywhere outside the buttons reaches the
        // dismiss case in onClick.
        findViewById(R.id.relativeLayoutPlusButton).setOnClickListener(this);
        findViewById(R.id.imageButton).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(this);
        findViewById(R.id.button).setOnClickListener(this);

        // Fades the whole overlay in using the alpha_0_1 animation each time the activity is
        // created.
        findViewById(R.id.relativeLayoutPlusButton).startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_0_1));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButton:
                MainApplication.mixpanel.track("Тап на кнопку «Закрыть» // крестик", null);
                finish();
                // Passing zero for both animations after finish() removes the exit transition, so
                // the overlay disappears at once.
                overridePendingTransition(0, 0);
                break;
            case R.id.button:
                MainApplication.mixpanel.track("Тап на кнопку «Повторить платеж»", null);
                startActivity(new Intent(getApplicationContext(), RepeatPaymentActivity.class));
                // Finishing removes the overlay from the back stack, so Back from the payment
                // screen skips it; unlike the close paths, the default transition still plays.
                finish();
                break;
            case R.id.button2:
                MainApplication.mixpanel.track("Тап на кнопку «Поставить задачу или задать вопрос»", null);
                // Passes Id -1, the same extra TariffActivity sends when it starts a new chat
                // message.
                startActivity(new Intent(getApplicationContext(), ChatActivity.class).putExtra("Id", -1));
                finish();
                break;
            case R.id.relativeLayoutPlusButton:
                finish();
                overridePendingTransition(0, 0);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.plust_button, menu);
        return true;
    }


    @Override
    public void onBackPressed() {
        // Besides the default Back handling, this removes the exit animation, like the close paths
        // in onClick.
        super.onBackPressed();
        finish();
        overridePendingTransition(0, 0);
    }
}
