/*
 * Provides the navigation drawer: a fixed list of five sections, an exit button with a
 * confirmation dialog, and a profile header. Row clicks are logged as analytics events and passed
 * to selectItem, which remembers the position, checks the row and forwards it to the host activity
 * through NavigationDrawerCallbacks; the position is carried across recreation in the saved-state
 * bundle. getCurrentUser fills the header on a background thread, either from the API or, inside
 * the cache window, from the "profile" preferences that a successful fetch writes, with the avatar
 * stored as Base64 PNG text through BitMapToString and StringToBitMap.
 */
package ru.rennezo.beat24;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.AccManager;
import ru.rennezo.beat24.core.CoreFragment;
import ru.rennezo.beat24.firstenter.LoginActivity;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.NavigationDrawerObject;
import ru.rennezo.beat24.utils.CircularImageView;
import ru.rennezo.beat24.utils.CustomDrawerAdapter;

public class NavigationDrawerFragment extends CoreFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores the selected position and onCreate reads
     * it back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Preference key read into mUserLearnedDrawer in onCreate; it reads as false when never
     * stored.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Host activity, set in onAttach and cleared in onDetach; selectItem notifies it only while it
     * is non-null.
     */
    private NavigationDrawerCallbacks mCallbacks;

    public CustomDrawerAdapter customDrawerAdapter;

    /**
     * Menu rows in display order; each row's type equals its index, so the type switch in
     * onItemClick and the position passed to selectItem name the same section.
     */
    public List<NavigationDrawerObject> dataList;

    public ListView mDrawerListView;

    private View mFragmentContainerView;

    /**
     * -1 means no row is selected; it holds until a click or restored state replaces it.
     */
    private int mCurrentSelectedPosition = -1;

    private boolean mUserLearnedDrawer;
    /**
     * Set only on the restore path in onCreate.
     */
    private boolean mFromSavedInstanceState;

    protected TextView profileName;
    protected TextView profilePosition;
    protected CircularImageView profilePhoto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // Runs before onCreateView, so mDrawerListView is still null and only the host callback
        // fires; onAttach has already set mCallbacks, and on a fresh start the host receives -1.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        try {
            StringBuilder version = new StringBuilder();
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            version.append("v").append(pInfo.versionName).append(" #").append(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        dataList = new ArrayList<NavigationDrawerObject>();

        dataList.add(new NavigationDrawerObject(0,"Чат с банком",R.drawable.l_dela,"0"));
        dataList.add(new NavigationDrawerObject(1,"Счета",R.drawable.ic_wallets,"0"));
        dataList.add(new NavigationDrawerObject(2,"Платежи",R.drawable.ic_payments,"0"));
        dataList.add(new NavigationDrawerObject(3,"Мой тариф",R.drawable.l_tariff,"0"));
        dataList.add(new NavigationDrawerObject(4,"Банкоматы",R.drawable.ic_atms,"0"));

        customDrawerAdapter = new CustomDrawerAdapter(getActivity(), R.layout.fragment_drawer_list_item_activated, dataList);

        mDrawerListView = (ListView) v.findViewById(R.id.list_drawer);
        mDrawerListView.setSelector(R.drawable.navigation_drawer_selector);
        mDrawerListView.setOnItemClickListener(this);
        mDrawerListView.setAdapter(customDrawerAdapter);
        // With the default -1 no row is checked; a restored position checks its row again after
        // recreation.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        v.findViewById(R.id.menu_exit).setOnClickListener(this);
        v.findViewById(R.id.LinearLayoutSearchMenu).setOnClickListener(this);
        // The load starts before the header fields below are assigned, but its view updates are
        // posted to the UI thread, which is busy running this method, so they run only after these
        // assignments.
        getCurrentUser(v);
        profileName = (TextView) v.findViewById(R.id.menu_profile_name);
        profilePosition = (TextView) v.findViewById(R.id.menu_profile_position);
        profilePhoto = (CircularImageView) v.findViewById(R.id.menu_profile_photo);
        v.findViewById(R.id.menu_profile_info).setOnClickListener(this);
        profilePhoto.setOnClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The type only picks the analytics event; a type outside 0 to 4 logs nothing but the row
        // is still selected.
        switch (((NavigationDrawerObject) customDrawerAdapter.getItem(position)).type) {
            case 0:
                trackEvent(Events.NAV_MENU_CHAT);
                break;
            case 1:
                trackEvent(Events.NAV_MENU_ACCOUNTS);
                break;
            case 2:
                trackEvent(Events.NAV_MENU_PAYMENTS);
                break;
            case 3:
                trackEvent(Events.NAV_MENU_TARIFF);
                break;
            case 4:
                trackEvent(Events.NAV_MENU_ATM);
                break;
        }
        // selectItem receives the list position, which equals the type for the fixed list built in
        // onCreateView.
        selectItem(position);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_exit:
                trackEvent(Events.NAV_MENU_EXIT);

                MainApplication.mixpanel.track("Тап на «Выход»", null);

                // The dialog body comes from dialog_exit; the positive button is labelled as
                // cancel and only closes the dialog, while the negative button performs the exit.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_exit, null);

                alert.setView(view);

                alert.setPositiveButton(Html.fromHtml("<font color=\"#2c4668\">Отменить</font>"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton(Html.fromHtml("<font color=\"#2c4668\">Выход</font>"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Logout is a network call, so it runs on its own thread; its result is
                        // not awaited.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ApiCommands.logout();
                            }
                        }).start();

                        // Re-authentication is requested at once, in parallel with the logout
                        // request, and the dialog is closed afterwards.
                        AccManager.requestReAuth(getActivity());

                        dialog.dismiss();
                    }
                });

                alert.show();
                break;
            // Taps on the profile photo and name only record analytics events.
            case R.id.menu_profile_photo:
                trackEvent(Events.NAV_MENU_PROFILE_PHOTO);
                break;
            case R.id.menu_profile_info:
                trackEvent(Events.NAV_MENU_PROFILE_NAME);
                break;
            case R.id.LinearLayoutSearchMenu:
                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
        }
    }


    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Stores the drawer container found by id in the host activity; the DrawerLayout argument
        // is not kept.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
    }


    /**
     * Can run before the view exists or while detached; each null check skips only its own step,
     * so the position is stored in every case.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement NavigationDrawerCallbacks; otherwise attaching fails with a
            // ClassCastException that carries a plainer message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a later selection does not reach the activity this fragment has left.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written here and read back in onCreate, so the checked row and the host callback survive
        // recreation.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Sets the action bar to a standard bar titled "Меню".
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle("Меню");
    }

    private ActionBar getActionBar() {
        // Works only when the host is an ActionBarActivity; any other host throws
        // ClassCastException here.
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }


    /**
     * Implemented by the host activity to open the section for a chosen drawer position.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Loads the profile header off the main thread: cached values from the "profile" preferences
     * are shown while the stored time is recent, otherwise the user is fetched, the avatar
     * downloaded, the header filled and the cache rewritten.
     */
    public void getCurrentUser(final View v) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final SharedPreferences profilePrefs = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
                // time defaults to 0 when nothing is cached, so the first run always fetches.
                long time = profilePrefs.getLong("time", 0);
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // The millisecond gap is divided by 86,400 and a result of 24 or more triggers a
                // refresh: a gap of 2,073,600 ms gives exactly 24, so cached values are reused
                // while the gap is below about 34.6 minutes.
                long diffOfTime = (currentTime - time) / 60 / 60 / 24;
                if (diffOfTime >= 24) {
                    // The array lets the UI runnable reach the parsed reply through an effectively
                    // final local; only the first slot is read.
                    final JSONObject[] response = {new JSONObject(), new JSONObject(), new JSONObject(), new JSONObject()};
                    String result = ApiCommands.getCurrentUser();
                    LOG.d("result", result);
                    try {
                        // After a parse failure response[0] stays empty. The avatar lookup throws into
                        // the generic catch, and getBoolean throws into the outer catch, so
                        // nothing is cached and the next load retries.
                        response[0] = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    InputStream in = null;
                    Bitmap bmp = null;

                    HttpURLConnection con = null;


                    try {
                        // The avatar URL gets query parameters asking for a 150 by 150 crop; a
                        // missing Avatar key throws into the catch below and leaves bmp null.
                        URL url = new URL(response[0].getJSONObject("result").getJSONObject("user").getString("Avatar") + "?w=150&h=150&mode=Crop");
                        con = (HttpURLConnection) url.openConnection();
                        con.setDoInput(true);
                        con.connect();
                        // Only an HTTP 200 reply is decoded; any other status leaves bmp null,
                        // which later falls back to the default avatar.
                        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

                            in = con.getInputStream();
                            bmp = BitmapFactory.decodeStream(in);
                        }
                    } catch (Exception e) {

                        LOG.e("Exception", e.toString());

                    } finally {

                        // Runs on success and failure alike, closing the stream and the connection
                        // when they were opened.
                        if (in != null) {

                            try {
                                in.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }

                        if (con != null) {

                            con.disconnect();

                        }

                    }
                    try {
                        // When success is false, nothing is shown and the cache is not written, so
                        // the next call fetches again.
                        if (response[0].getBoolean("success")) {
                            final Bitmap finalBmp = bmp;
                            // A detached fragment has no activity, so the update is dropped.
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            // Name and last name are joined with a line break so
                                            // the header shows them on two lines.
                                            final String fio = response[0].getJSONObject("result").getJSONObject("user").getString("Name") + "\n" +
                                                    response[0].getJSONObject("result").getJSONObject("user").getString("LastName");
                                            final String company = response[0].getJSONObject("result").getJSONObject("user").getString("CompanyTitle");
                                            String form = "";
                                            long date = 0;
                                            // If Form is missing, both values keep their defaults
                                            // "" and 0; if only DateRegistered is missing, the
                                            // form is kept and the date stays 0.
                                            try {
                                                form = response[0].getJSONObject("result").getJSONObject("user").getString("Form");
                                                date = response[0].getJSONObject("result").getJSONObject("user").getLong("DateRegistered");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            profileName.setText(fio);
                                            profilePosition.setText(company);

                                            SharedPreferences.Editor profileEditor = profilePrefs.edit();
                                            // The fetch time restarts the cache window tested at
                                            // the top of this method.
                                            profileEditor.putLong("time", Calendar.getInstance().getTimeInMillis());
                                            profileEditor.putString("fio", fio);
                                            profileEditor.putString("company", company);
                                            profileEditor.putString("form", form);
                                            profileEditor.putLong("date", date);

                                            Bitmap bmpBuff = finalBmp;
                                            // A failed or refused avatar download caches and shows
                                            // the bundled default avatar instead, so the cache
                                            // branch has an image to decode.
                                            if (finalBmp == null) {
                                                bmpBuff = BitmapFactory.decodeResource(getResources(),
                                                        R.drawable.default_avatar);
                                            }
                                            profileEditor.putString("avatar", BitMapToString(bmpBuff));
                                            // The profile cache is committed before the city
                                            // lookup, so a missing CityOfService skips only the
                                            // city write and keeps the cached profile.
                                            profileEditor.apply();
                                            profilePhoto.setImageBitmap(bmpBuff);
                                            profilePhoto.setBorderColor(Color.WHITE);
                                            profilePhoto.setBorderWidth(5);

                                            SharedPreferences userIdTokenPrefs = getActivity().getSharedPreferences("userIdToken", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor userIdTokenEditor = userIdTokenPrefs.edit();
                                            // The city Id goes to the separate "userIdToken"
                                            // preferences; apply merges it with the keys that file
                                            // already holds.
                                            userIdTokenEditor.putString("city", response[0].getJSONObject("result").getJSONObject("user").getJSONObject("CityOfService").getString("Id"));

                                            userIdTokenEditor.apply();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }

                } else {
                    // Within the cache window the header is rebuilt only from stored values, with
                    // no network call.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                profileName.setText(profilePrefs.getString("fio", ""));
                                profilePosition.setText(profilePrefs.getString("company", ""));
                                // StringToBitMap returns null when the stored text cannot be
                                // decoded, and the photo is then set to no bitmap.
                                profilePhoto.setImageBitmap(StringToBitMap(profilePrefs.getString("avatar", "")));
                                profilePhoto.setBorderColor(Color.WHITE);
                                profilePhoto.setBorderWidth(5);
                            }
                        });
                }
            }

        });
        thread.start();

    }

    /**
     * PNG is lossless, so the quality value 100 has no effect; the bytes are Base64 encoded with
     * DEFAULT flags, which StringToBitMap uses again when decoding.
     */
    public String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Any decoding failure, such as malformed Base64, yields null instead of an exception.
     */
    public static Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }
}
