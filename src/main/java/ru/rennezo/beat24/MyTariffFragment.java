/*
 * Shows the user's current tariff and assigned managers, loaded each time the view is created.
 * onCreateView starts the frame-animated loader and calls getTariffInfo, which runs
 * ApiCommands.getCurrentPackage on a background thread, parses the JSON reply and posts the view
 * updates back to the UI thread. The loader ImageView is state shared by both outcomes: the
 * success path hides it after filling the rows, and showError hides it and shows a toast
 * otherwise. onPause interrupts the worker thread held in the thread field.
 */
package ru.rennezo.beat24;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.chat.ChatActivity;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.utils.Symbols;

public class MyTariffFragment extends Fragment {
    /**
     * Animated loading indicator; it stays visible until either the UI update in getTariffInfo or
     * showError sets it to GONE.
     */
    ImageView loader;

    /**
     * Creates the fragment with an empty arguments bundle; this class reads no arguments back.
     */
    public static MyTariffFragment newInstance() {
        MyTariffFragment fragment = new MyTariffFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected is called for the action bar's home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_tariff, container, false);

        getActivity().getActionBar().setTitle("Мой тариф");

        loader = (ImageView) view.findViewById(R.id.imageView);
        MainApplication.setLoaderSize(loader);
        // The cast requires the layout to give this ImageView an AnimationDrawable background; the
        // frames only play after start().
        AnimationDrawable frameAnimation = (AnimationDrawable) loader.getBackground();
        frameAnimation.start();

        ((TextView)view.findViewById(R.id.textView2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the chat label opens ChatActivity; the -1 extra is interpreted by that
                // activity, not here.
                startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("Id",-1));
            }
        });

        // Starts the background load; the inflated view is passed in so the worker can find its
        // text fields after this method has returned.
        getTariffInfo(view);

        return view;
    }

    /**
     * Starts as an unstarted placeholder so onPause has a non-null thread to interrupt even before
     * any load; getTariffInfo replaces it with the real worker.
     */
    Thread thread = new Thread();
    public void getTariffInfo(View v){
        // A one-element array lets the anonymous Runnables assign and read the response, because
        // captured locals must be effectively final.
        final JSONObject[] response = {new JSONObject()};
        thread = new Thread(new Runnable() {
            public void run() {
                // The network call runs here, off the main thread, as Android requires for network
                // I/O.
                String result = ApiCommands.getCurrentPackage();
                LOG.d("result", result);
                try {
                    // If parsing fails, response[0] stays an empty object. getBoolean("success") then
                    // throws, and the outer catch shows the error.
                    response[0] = new JSONObject(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LOG.d("finish", "finish");
                try {
                    // getBoolean throws JSONException when "success" is missing or not a boolean;
                    // that lands in the outermost catch, which calls showError.
                    if (response[0].getBoolean("success")) {
                        LOG.d("vse ok", "vse ok");
                        try {
                            // Views may only be changed on the UI thread. When the fragment is
                            // detached, getActivity() returns null and the NullPointerException is
                            // caught below, so the result is dropped without any message.
                            getActivity().runOnUiThread(new Runnable(){

                                @Override
                                public void run() {
                                    // A missing result.package or Title throws to the catch at the
                                    // end of this block, which skips textView3 and every fee and
                                    // manager row; the loader is still hidden because that step
                                    // comes after the catch.
                                    try {
                                        ((TextView) v.findViewById(R.id.textView7)).
                                                setText(response[0].getJSONObject("result").getJSONObject("package").getString("Title"));
                                        ((TextView)v.findViewById(R.id.textView3)).setVisibility(View.VISIBLE);
                                        // Two fee sources are tried in turn and both write
                                        // textView8, so when both exist the second, result.fee,
                                        // wins. Example: MonthlyFee 1500 and no fee key leaves
                                        // "1500", the currency symbol, then "/месяц"; adding fee
                                        // 2000 replaces it with the 2000 text.
                                        try {
                                            ((TextView) v.findViewById(R.id.textView8)).
                                                    setText(response[0].getJSONObject("result").getJSONObject("package").getInt("MonthlyFee") + Symbols.getCurrency("RUR") + "/месяц");
                                            Typeface tf = Typeface.createFromAsset(v.getContext().getAssets(), "RobotoRegular.ttf");
                                            ((TextView) v.findViewById(R.id.textView8)).setTypeface(tf);
                                        }catch (JSONException e){
                                            e.printStackTrace();
                                        }
                                        try {
                                            ((TextView) v.findViewById(R.id.textView8)).
                                                    setText(response[0].getJSONObject("result").getInt("fee") + Symbols.getCurrency("RUR") + "/месяц");
                                            Typeface tf = Typeface.createFromAsset(v.getContext().getAssets(), "RobotoRegular.ttf");
                                            ((TextView) v.findViewById(R.id.textView8)).setTypeface(tf);
                                        }catch (JSONException e){
                                            e.printStackTrace();
                                        }
                                        // Each manager section catches its own missing key, so
                                        // a manager left out hides only its own row.
                                        try {
                                            ((TextView) v.findViewById(R.id.textView4)).setText(response[0].getJSONObject("result").
                                                    getJSONObject("managers").getJSONObject("Assistant").getString("Name") +
                                                    " " + response[0].getJSONObject("result").getJSONObject("managers").getJSONObject("Assistant").getString("LastName"));
                                            ((LinearLayout) v.findViewById(R.id.linearLayout2)).setVisibility(View.VISIBLE);
                                        }catch (NullPointerException | JSONException e){
                                            e.printStackTrace();
                                            ((LinearLayout) v.findViewById(R.id.linearLayout2)).setVisibility(View.GONE);
                                        }
                                        try {
                                            ((TextView) v.findViewById(R.id.textView10)).setText(response[0].getJSONObject("result").
                                                    getJSONObject("managers").getJSONObject("Accountant").getString("Name") +
                                                    " " + response[0].getJSONObject("result").getJSONObject("managers").getJSONObject("Accountant").getString("LastName"));
                                            ((LinearLayout) v.findViewById(R.id.linearLayout)).setVisibility(View.VISIBLE);
                                        }catch (NullPointerException | JSONException e) {
                                            e.printStackTrace();
                                            ((LinearLayout) v.findViewById(R.id.linearLayout)).setVisibility(View.GONE);
                                        }
                                        try {
                                            ((TextView) v.findViewById(R.id.textView12)).setText(response[0].getJSONObject("result").
                                                    getJSONObject("managers").getJSONObject("Lawyer").getString("Name") +
                                                    " " + response[0].getJSONObject("result").getJSONObject("managers").getJSONObject("Lawyer").getString("LastName"));
                                            ((LinearLayout) v.findViewById(R.id.linearLayout3)).setVisibility(View.VISIBLE);
                                        }catch (NullPointerException | JSONException e) {
                                            e.printStackTrace();
                                            ((LinearLayout) v.findViewById(R.id.linearLayout3)).setVisibility(View.GONE);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // When success is false, or the response cannot be read,
                                    // showError hides the loader instead.
                                    loader.setVisibility(View.GONE);
                                }});
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }

                    } else {
                        LOG.d("ошибка", " ");
                        // The server answered but reported failure, so no field of the body is
                        // shown.
                        showError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                }
            }
        });
        thread.start();
    }

    /** The load failed: the loader stops and the user is told so. */
    private void showError() {
        // Called from the worker thread, so the changes are posted to the UI thread; a detached
        // fragment yields a null activity, whose NullPointerException is caught and the toast is
        // skipped.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loader.setVisibility(View.GONE);
                    Toast.makeText(loader.getContext(), "Не удалось загрузить тариф", Toast.LENGTH_LONG).show();
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Interrupts the latest worker when the fragment is paused; before any load has started
        // this hits the unstarted placeholder and has no effect.
        thread.interrupt();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled: it logs the back navigation and finishes the host
        // activity.
        if (item.getItemId() == android.R.id.home) {
            MainApplication.mixpanel.track("возвращение назад // «Мой тариф»", null);
            getActivity().finish();
        }
        // Returns true for every item, so all menu selections count as handled here.
        return true;
    }

}
