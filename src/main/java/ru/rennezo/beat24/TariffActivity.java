/*
 * Hosts MyTariffFragment under the title "Мой тариф" and shows a floating button that opens
 * NewPaymentFragment as a dialog. Action-bar items open the plus-button overlay, close the screen,
 * or start a new chat. The field tariff_or_themes defaults to 0 and nothing in this class assigns
 * it, so closing through the home button always tracks CHAT_THEMES_CLOSE.
 */
package ru.rennezo.beat24;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.chat.ChatActivity;
import ru.rennezo.beat24.core.CoreActivity;
import ru.rennezo.beat24.payments.create.NewPaymentFragment;
import ru.rennezo.beat24.utils.FontManager;

public class TariffActivity extends CoreActivity implements View.OnClickListener {

    NewPaymentFragment dialogFragment;
    int tariff_or_themes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariff_and_themes);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.color.trans);

        FragmentManager fragmentManager = getSupportFragmentManager();
        findViewById(R.id.fab).setVisibility(View.VISIBLE);
        actionBar.setTitle("Мой тариф");
        // replace clears anything already in the container before adding a new fragment instance.
        fragmentManager.beginTransaction().replace(R.id.tariff_and_themes_container, MyTariffFragment.newInstance()).commit();
        fragmentManager.beginTransaction().commit();

        findViewById(R.id.fab).setOnClickListener(this);

        FontManager fontManager = FontManager.getInstance(this);
        // Runs after setContentView so the light OpenSans typeface reaches every view in the
        // inflated tree.
        fontManager.apply(getWindow().getDecorView().getRootView(), FontManager.TYPEFACE.OPENSANS_LIGHT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                dialogFragment = NewPaymentFragment.getInstance();
                // The class name is used as the fragment tag for the dialog.
                dialogFragment.show(getSupportFragmentManager(), NewPaymentFragment.class.getName());
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the default branch exists, so the menu comes entirely from CoreActivity.
        switch (tariff_or_themes) {
            default:
                return super.onCreateOptionsMenu(menu);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_question:
                // NO_ANIMATION together with finish() swaps this screen for the overlay with no
                // transition.
                startActivity(new Intent(getApplicationContext(), PlustButtonActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
                return true;
            case android.R.id.home:
                if (tariff_or_themes == 0) trackEvent(Events.CHAT_THEMES_CLOSE);
                finish();
                // The break moves on to the super call at the end, just as the new-theme case
                // does.
                break;

            case R.id.crete_new_theme:
                MainApplication.mixpanel.track("создание нового сообщения // «Задачи и вопросы»", null);
                startActivity(new Intent(this, ChatActivity.class).putExtra("Id", -1));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }


}
