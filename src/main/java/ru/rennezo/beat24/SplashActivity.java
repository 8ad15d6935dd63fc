/*
 * Plays a frame animation on the splash image, then waits 200 ms with a CountDownTimer. It reads
 * the "val" string from the "first_time" preferences. If the value is "0" or missing it opens
 * MainActivity from firstdownload, otherwise MainMenuActivity, and in both cases it finishes the
 * splash.
 */
package ru.rennezo.beat24;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import ru.rennezo.beat24.firstdownload.MainActivity;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Анимка показа лоадинга в splash screen
        ImageView imageView = (ImageView) findViewById(R.id.imageView8);
        // The cast assumes the image's background in the layout is an AnimationDrawable; any other
        // drawable throws ClassCastException here.
        AnimationDrawable frameAnimation = (AnimationDrawable) imageView
                .getBackground();
        frameAnimation.start();


        // Total time is 200 ms with a 1000 ms tick interval, so the timer's only real effect is
        // onFinish after about 200 ms.
        StartDelay sd = new StartDelay(200, 1000);
        sd.start();

    }


    /**
     * It is an inner, non-static class so onFinish can call startActivity, getSharedPreferences
     * and finish on the enclosing activity.
     */
    public class StartDelay extends CountDownTimer
    {

        public StartDelay (long millisInFuture, long countDownInterval)
        {
            super (millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            /**
             * проверяем первый ли раз запущено приложение
             */
            SharedPreferences prefs = getSharedPreferences("first_time", 0);
            // The default "0" means a missing key is handled the same as a first launch.
            String fTime = prefs.getString("val", "0");
            if (fTime.equals("0")) {
                // NEW_TASK with CLEAR_TOP starts the next screen, and finish() removes the splash,
                // so Back does not return here.
                startActivity(new Intent(SplashActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            } else {
                startActivity(new Intent(SplashActivity.this, MainMenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_splach, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
