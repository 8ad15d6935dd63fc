/*
 * Runs the SMS confirmation step of signing. onCreate unpacks the arguments stored by newInstance,
 * onCreateView builds the form with the keyboard forced open, and the button hands the typed code
 * to sendSmsVerify. That method swaps the form for an animated loader and calls the API on a new
 * thread. It then posts to the UI thread either the next fragment or a toast that restores the
 * form. Both posted tasks check isAdded first, because the reply can arrive after the fragment has
 * left its activity.
 */
package ru.rennezo.beat24.payments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.Symbols;

/**
 * Collects the SMS code for payment paymentId and sends it for confirmation. On success it replaces
 * itself with SignPaymentAccepted in the activity's container.
 */
public class SignSmsPaymentFragment extends Fragment {

    /**
     * Keys shared by newInstance and onCreate; renaming one on only one side leaves that value at
     * its Bundle default.
     */
    private static final String ARG_TITLE = "param1";
    private static final String ARG_AMOUNT = "param2";
    private static final String ARG_PAYMENT_ID = "param3";
    private static final String ARG_PAYMENT_TO_DEL = "param4";
    private static final String ARG_CURRENCY = "param5";

    private String title;
    private String amount;
    private int paymentId;
    private int paymentToDel;

    /**
     * Replaced with the field's text on each button press.
     */
    private String sms = "";
    RelativeLayout paymentsLayout;
    ImageView loader;
    TextView textLoader;
    TextView textViewAmount;
    EditText editTextSms;
    boolean update =false;
    private String currency;

    /**
     * title is shown at the top and passed on, amount is the amount text, and paymentId is the id
     * sent with the code. currency chooses the symbol appended to the amount.
     */
    public static SignSmsPaymentFragment newInstance(String title, String amount, int paymentId, int paymentToDel, String currency) {
        SignSmsPaymentFragment fragment = new SignSmsPaymentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_AMOUNT, amount);
        args.putInt(ARG_PAYMENT_ID, paymentId);
        args.putInt(ARG_PAYMENT_TO_DEL, paymentToDel);
        args.putString(ARG_CURRENCY, currency);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this empty constructor, so all state must come
     * from the arguments Bundle.
     */
    public SignSmsPaymentFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: null strings and paymentId 0, which
        // sendSmsVerify would then send.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            amount = getArguments().getString(ARG_AMOUNT);
            paymentId = getArguments().getInt(ARG_PAYMENT_ID);
            paymentToDel = getArguments().getInt(ARG_PAYMENT_TO_DEL);
            currency = getArguments().getString(ARG_CURRENCY);
        }
        // Required for onCreateOptionsMenu below to be called for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_sign_sms_payment, container, false);

        ((TextView)v.findViewById(R.id.textView6)).setText(title);

        paymentsLayout =  (RelativeLayout) v.findViewById(R.id.relativeLayoutPayment);
        loader =(ImageView) v.findViewById(R.id.imageView);

        MainApplication.setLoaderSize(loader);

        textLoader = (TextView) v.findViewById(R.id.textView);
        textViewAmount = (TextView) v.findViewById(R.id.textView8);

        editTextSms = (EditText) v.findViewById(R.id.editText);
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        // Focus moves to the code field once the keyboard is toggled open, so typed digits land
        // there.
        editTextSms.requestFocus();

        FontManager.getInstance(getActivity()).apply(textViewAmount, FontManager.TYPEFACE.ROBOTO_REGULAR);
        // This is string concatenation, so a null amount shows as "null" before the symbol.
        textViewAmount.setText(amount+ Symbols.getCurrency(currency));

        Button button = (Button) v.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // getActivity() or getView() is null once the fragment has detached. The
                // NullPointerException is caught so the code is still sent.
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
                // Reads the field from the inflated view at press time, so the latest text is what
                // gets sent.
                sms = ((EditText) v.findViewById(R.id.editText)).getText().toString();
                sendSmsVerify(paymentId, sms);
            }
        });

        return v;
    }
      public void sendSmsVerify(final int id,final String smsCode) {

          // These three changes happen before the thread starts. The success path replaces the
          // whole fragment, and the refusal path undoes them.
          paymentsLayout.setVisibility(View.GONE);
          loader.setVisibility(View.VISIBLE);
          textLoader.setVisibility(View.VISIBLE);
          // The loader's background must be an AnimationDrawable, or this cast throws
          // ClassCastException.
          AnimationDrawable frameAnimation = (AnimationDrawable) loader.getBackground();
          frameAnimation.start();
          // A one-element array lets the anonymous Runnable replace the object while the reference
          // itself stays final.
          final JSONObject[] json = {new JSONObject()};
          // Taken here, while attached: the worker posts its answer through it even if the user
          // has left the screen meanwhile.
          final Activity activity = getActivity();
          // The network call must stay off the UI thread, so it runs on a new thread that is
          // started once and not kept.
          final Thread thread = new Thread(new Runnable() {
              @Override
              public void run() {

                  LOG.d("start","start");
                  LOG.d("Id", String.valueOf(id));
                  // Blocks this worker until the API answers; the result is then logged and
                  // parsed.
                  String result = ApiCommands.approveSigning(id, smsCode);
                  LOG.d("result", result);
                  try {
                      // On unparseable text json[0] stays an empty object, which reads as a refused
                      // code below, so the form comes back.
                      json[0] = new JSONObject(result);
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }
                  LOG.d("finish", "finish");
                  try {
                      // has is checked first because getBoolean throws on a missing key.
                      if (json[0].has("success") && json[0].getBoolean("success")) {
                          LOG.d("смс пришла", "смс пришла");
                          update = true;
                          // View and fragment changes must run on the UI thread, so the outcome is
                          // posted through the activity captured above.
                          activity.runOnUiThread(new Runnable() {
                              public void run() {
                                  // If the user left during the call, the fragment is no longer
                                  // added, and its manager and views are no longer usable.
                                  if (!isAdded()) return;
                                  LOG.d("прошла платежка", "прошла платежка");
                                  // Counted only here, after the server has accepted the code.
                                  MainApplication.mixpanel.track("Количество завершенных операций (оплат)", null);
                                  // commitAllowingStateLoss lets the replace go through even after
                                  // the activity has saved its state, where commit would throw
                                  // IllegalStateException.
                                  FragmentManager fragmentManager = getFragmentManager();
                                  // title, amount and currency carry over to the confirmation
                                  // screen.
                                  fragmentManager.beginTransaction()
                                          .replace(R.id.payment_containter, SignPaymentAccepted.newInstance(title,amount,true,"",currency)).commitAllowingStateLoss();
                              }
                          });
                      } else {
                          LOG.d("ошибка", "ошибка смс ");
                          // A false or missing "success" restores the form and hides the loader so
                          // the code can be entered again.
                          activity.runOnUiThread(new Runnable() {
                              public void run() {
                                  // Same detach guard as the success path, since the Toast and the
                                  // views need an attached activity.
                                  if (!isAdded()) return;
                                  Toast.makeText(getActivity(), "Некорректный код подтверждения из смс",
                                          Toast.LENGTH_LONG).show();
                                  paymentsLayout.setVisibility(View.VISIBLE);
                                  loader.setVisibility(View.GONE);
                                  textLoader.setVisibility(View.GONE);
                              }
                          });
                      }
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }

              }
          });
          // Returns at once; the outcome arrives later through runOnUiThread.
          thread.start();
}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the first item of the menu built so far. The size check avoids calling getItem(0)
        // on an empty menu, which would throw.
        if (menu.size() != 0) {
            MenuItem action_question = menu.getItem(0);
            action_question.setVisible(false);
        }
    }
}
