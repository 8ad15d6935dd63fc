package ru.rennezo.beat24;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;

import ru.rennezo.beat24.accounts.list.AccountsFragment;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.api.gcm.GcmUtils;
import ru.rennezo.beat24.atms.AtmActivity;
import ru.rennezo.beat24.core.CoreActionBarActivity;
import ru.rennezo.beat24.core.CoreApplication;
import ru.rennezo.beat24.dashboard.DashboardFragment;
import ru.rennezo.beat24.dashboard.FinanceFragment;
import ru.rennezo.beat24.payments.list.PaymentsListActivity;
import ru.rennezo.beat24.provider.Contract;
import ru.rennezo.beat24.themes.ThemesActivity;

/**
 * Main screen: the dashboard as home, the navigation drawer, and the accounts list laid over the
 * dashboard in accounts_container. The other drawer entries open their own screens.
 */
public class MainMenuActivity extends CoreActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, FinanceFragment.OnFragmentInteractionListener {

    private static final String TITLE_HOME = "Главная";
    private static final String TITLE_ACCOUNTS = "Счета";

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.screens_drawer_open, R.string.screens_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(TITLE_HOME);

        getContentResolver().registerContentObserver(Contract.Unread.CONTENT_URI, true, unreadObserver);
        showUnread();

        if (savedInstanceState != null && getSupportFragmentManager().findFragmentById(R.id.accounts_container) != null) {
            // The accounts list came back with the saved state, so its container is shown again.
            findViewById(R.id.accounts_container).setVisibility(View.VISIBLE);
            getSupportActionBar().setTitle(TITLE_ACCOUNTS);
        }

    }

    /**
     * The home and the push registration wait for the PIN: until it is entered the server calls
     * have no key to sign with.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (CoreApplication.isLocked(this)) {
            return;
        }
        if (getSupportFragmentManager().findFragmentById(R.id.main_menu_container) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_menu_container, new DashboardFragment()).commit();
        }
        // Registers the device for pushes once per app version (again after a logout unregistered it).
        if (GcmUtils.isPlayServicesAvailable(this) && !GcmUtils.isRegistered(this)) {
            GcmUtils.registerToGcm(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(unreadObserver);
    }

    /**
     * The unread total that SignalRService keeps in Contract.Unread is the badge of the drawer's
     * chat entry (the first one; "0" shows none).
     */
    private void showUnread() {
        Cursor cursor = getContentResolver().query(Contract.Unread.CONTENT_URI, new String[]{Contract.Unread.UNREAD_NUM}, null, null, null);
        if (cursor == null) {
            return;
        }
        mNavigationDrawerFragment.dataList.get(0).badge = cursor.moveToFirst() ? cursor.getString(0) : "0";
        cursor.close();
        mNavigationDrawerFragment.customDrawerAdapter.notifyDataSetChanged();
    }

    private final ContentObserver unreadObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            showUnread();
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Called by the drawer, with -1 on a fresh start (home). The first call comes while the layout
     * is still being inflated, before onCreate has found the views.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        switch (position) {
            case -1:
                hideAccounts();
                break;
            case 0:
                startActivity(new Intent(this, ThemesActivity.class));
                break;
            case 1:
                showAccounts();
                break;
            case 2:
                startActivity(new Intent(this, PaymentsListActivity.class));
                break;
            case 3:
                startActivity(new Intent(this, TariffActivity.class));
                break;
            case 4:
                startActivity(new Intent(this, AtmActivity.class));
                break;
        }
    }

    /**
     * Lays the accounts list over the dashboard. Its detail screens replace it inside the same
     * container with their own back stack entries.
     */
    private void showAccounts() {
        View accountsContainer = findViewById(R.id.accounts_container);
        if (accountsContainer == null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.accounts_container, new AccountsFragment()).commit();
        accountsContainer.setVisibility(View.VISIBLE);
        getSupportActionBar().setTitle(TITLE_ACCOUNTS);
    }

    private void hideAccounts() {
        View accountsContainer = findViewById(R.id.accounts_container);
        if (accountsContainer == null || accountsContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (fragmentManager.findFragmentById(R.id.accounts_container) != null) {
            fragmentManager.beginTransaction().remove(fragmentManager.findFragmentById(R.id.accounts_container)).commit();
        }
        accountsContainer.setVisibility(View.GONE);
        getSupportActionBar().setTitle(TITLE_HOME);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Account details, requisites and cash flow go back one step at a time.
            super.onBackPressed();
        } else if (findViewById(R.id.accounts_container).getVisibility() == View.VISIBLE) {
            trackEvent(Events.ACCOUNTS_CLOSE);
            hideAccounts();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            trackEvent(Events.MAIN_MENU_BUTTON);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
