/*
 * Shows the bank chat screen: a toolbar, a ThemeHostFragment placed in the container, and a search
 * view in the options menu. Each change to the search text is pushed to both page fragments of the
 * host's pager adapter, so the current and history lists filter on the same word. Toolbar items
 * close the screen, switch to PlustButtonActivity, or open ChatActivity for a new theme. The fab
 * opens a NewPaymentFragment dialog.
 */
package ru.rennezo.beat24.themes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.PlustButtonActivity;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.chat.ChatActivity;
import ru.rennezo.beat24.core.CoreAppcompatActivity;
import ru.rennezo.beat24.payments.create.NewPaymentFragment;
import ru.rennezo.beat24.themes.current.ThemesFragment;
import ru.rennezo.beat24.themes.history.ThemesHistoryFragment;
import ru.rennezo.beat24.utils.FontManager;

public class ThemesActivity extends CoreAppcompatActivity implements View.OnClickListener, SearchView.OnQueryTextListener {
    /**
     * Read only in onOptionsItemSelected, where the value 0 makes the home button log a close
     * event.
     */
    int tariff_or_themes;
    ThemeHostFragment themesHostFragment;
    SearchView searchView;
    NewPaymentFragment dialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        mActionBarToolbar.setNavigationIcon(R.drawable.indicator);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Чат с банком");
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        findViewById(R.id.fab).setVisibility(View.GONE);
        themesHostFragment = new ThemeHostFragment();

        // Runs on every onCreate, including recreation, so themesHostFragment always refers to the
        // fragment placed in the container.
        fragmentManager.beginTransaction().replace(R.id.tariff_and_themes_container, themesHostFragment).commit();
        fragmentManager.beginTransaction().commit();

        findViewById(R.id.fab).setOnClickListener(this);

        // The commit above is asynchronous, so this call reaches the activity's own layout but not
        // the host fragment's views.
        FontManager.getInstance(this).apply(getWindow().getDecorView().getRootView(), FontManager.TYPEFACE.OPENSANS_LIGHT);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                // Each click creates a new dialog instance, shown with the class name as its tag.
                dialogFragment = NewPaymentFragment.getInstance();
                dialogFragment.show(getSupportFragmentManager(), NewPaymentFragment.class.getName());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.theme_menu, menu);
        // The SearchView is the action view of the search item, and registering the listener
        // routes typed text to onQueryTextChange.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The close event is logged only when tariff_or_themes is 0.
                if (tariff_or_themes == 0)
                    trackEvent(Events.CHAT_THEMES_CLOSE);

                finish();
                break;

            case R.id.action_question:
                // The no-animation flag plus finish() makes PlustButtonActivity take this screen's
                // place.
                startActivity(new Intent(getApplicationContext(), PlustButtonActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
                return true;
            case R.id.crete_new_theme:
                MainApplication.mixpanel.track("создание нового сообщения // «Задачи и вопросы»", null);
                // Sends the same request as the host fragment's new-chat button, but without the
                // trackEvent call.
                startActivity(new Intent(this, ChatActivity.class).putExtra("Id", -1));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling, because
        // filtering already happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        ((ThemesFragment)themesHostFragment.adapter.fragments.get(0)).setSearchWord(newText);
        ((ThemesHistoryFragment)themesHostFragment.adapter.fragments.get(1)).setSearchWord(newText);
        return true;
    }
}
