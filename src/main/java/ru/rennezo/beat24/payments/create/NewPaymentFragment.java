/*
 * A full-screen dialog that offers the new-payment choices: photo, fill in details, repeat, and
 * ask in chat. It grows out of a pivot point (x, y) and shrinks back into it. The pivot comes from
 * arguments set by getInstance(View), or, when there are none, from a spot that onCreateView
 * computes. onStart plays the opening scale and fade. dismiss() plays the closing scale and only
 * calls the real DialogFragment dismiss once that scale ends, through dismissAnimation. Dialog
 * dismiss or cancel and fragment exit transitions replay the closing visuals without dismissing
 * again.
 */
package ru.rennezo.beat24.payments.create;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.chat.ChatActivity;
import ru.rennezo.beat24.core.CoreDialogFragment;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.payments.repeatpayment.RepeatPaymentActivity;
import ru.rennezo.beat24.utils.FontManager;

public class NewPaymentFragment extends CoreDialogFragment implements View.OnClickListener {
    /**
     * Argument keys for the pivot, stored as whole pixels in window coordinates.
     */
    static final String KEY_X = "x";
    static final String KEY_Y = "y";
    private static final String LOG_TAG = NewPaymentFragment.class.getSimpleName();
    ViewGroup container;
    View fab;
    /**
     * Pivot for both scale animations; ScaleAnimation takes these as pixel offsets from the
     * container's own left and top edges.
     */
    float x;
    float y;
    View bg;
    /**
     * Calls super.dismiss() rather than dismiss(), because the override only starts another
     * closing animation and would never close the dialog.
     */
    Animation.AnimationListener dismissAnimation = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            NewPaymentFragment.super.dismiss();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Stores the centre of the given view as the pivot: a view at window position (600, 1000)
     * measuring 112 by 112 gives (656, 1056). Before layout the measured size is 0, so the pivot
     * falls on the view's top-left corner.
     */
    public static NewPaymentFragment getInstance(View fab) {
        Bundle args = new Bundle();
        int[] viewLoc = new int[2];
        fab.getLocationInWindow(viewLoc);
        viewLoc[0] += fab.getMeasuredWidth()/2;
        viewLoc[1] += fab.getMeasuredHeight()/2;
        args.putInt(KEY_X, viewLoc[0]);
        args.putInt(KEY_Y, viewLoc[1]);
        NewPaymentFragment fragment = new NewPaymentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves the arguments unset, so onCreateView uses its bottom-right fallback pivot.
     */
    public static NewPaymentFragment getInstance() {
        return new NewPaymentFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_payment_new, container, false);
        MainApplication.getFontManager(getActivity()).apply(root, FontManager.TYPEFACE.ROBOTO_REGULAR);
        if (getArguments() == null) {
            // Without arguments the animation pivot is placed near the bottom-right corner
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            // This container is the parameter, which shadows the field and may be null. With
            // density 2 and a parent whose right edge is at 1080 and bottom at 1920, the pivot is
            // (1016, 1808).
            if (container != null) {
                x = container.getRight() - (32 * displayMetrics.density);
                y = container.getBottom() - (56 * displayMetrics.density);
            } else {
                // Without a parent view the full display size is used instead, with the same dp
                // offsets.
                x = displayMetrics.widthPixels - (32 * displayMetrics.density);
                y = displayMetrics.heightPixels - (56 * displayMetrics.density);
            }
        } else {
            x = getArguments().getInt(KEY_X);
            y = getArguments().getInt(KEY_Y);
        }
        fab = root.findViewById(R.id.payments_list_fab);
        // The field is assigned only after the pivot is computed from the parameter of the same
        // name.
        this.container = (ViewGroup) root.findViewById(R.id.payment_new_container);
        bg = root.findViewById(R.id.payment_new_bg);
        // A tap on the root, outside the option views, counts as a close.
        root.findViewById(R.id.payment_new_root).setOnClickListener(this);
        root.findViewById(R.id.payment_new_photo).setOnClickListener(this);
        root.findViewById(R.id.payment_new_fill).setOnClickListener(this);
        root.findViewById(R.id.payment_repeat).setOnClickListener(this);
        root.findViewById(R.id.payment_ask).setOnClickListener(this);
        fab.setOnClickListener(this);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the opening animation replays each time the fragment is started
        // again.
        animateOpening();
    }

    private void animateOpening() {
        if (fab != null) {
            final int[] location = new int[2];
            fab.getLocationInWindow(location);
        }
        LOG.d(LOG_TAG, "animation( x: " + x + ", y: " + y + ");");
        // Scales from 0 to 1 around the pivot over 400 ms, while the background fades in over a
        // shorter 300 ms.
        Animation a = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, x, y);
        a.setDuration(400);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        // Cancels any running animation so a new one never overlaps an unfinished closing.
        container.clearAnimation();
        container.startAnimation(a);
        Animation bga = new AlphaAnimation(0.0f, 1.0f);
        bga.setDuration(300);
        bg.clearAnimation();
        bg.startAnimation(bga);
    }

    /**
     * Only a true flag attaches dismissAnimation. The false callers run when the dialog or
     * fragment is already going away, and a second dismiss there is not wanted.
     */
    private void animateClosing(boolean dissMiss) {
        container.clearAnimation();
        Animation a = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, x, y);
        a.setDuration(400);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        container.startAnimation(a);


        bg.clearAnimation();
        Animation bgA = new AlphaAnimation(1.0f, 0.0f);
        bgA.setDuration(400);
        bg.startAnimation(bgA);
        if (dissMiss) {
            a.setAnimationListener(dismissAnimation);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        // These listeners pass false because the dialog is already closing; passing true would
        // make dismissAnimation call super.dismiss() a second time.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                animateClosing(false);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                animateClosing(false);
            }
        });
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            window.getAttributes();
            // A color value of 0 gives a fully transparent window, so only the bg view's fade
            // darkens the screen behind the options.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void dismiss() {
        animateClosing(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.payments_list_fab:
            case R.id.payment_new_root:
                // The close paths record their own event before dismissing.
                trackEvent(Events.PLUS_CLOSE);
                dismiss();
                break;
            case R.id.payment_new_photo:
                trackEvent(Events.PLUS_PHOTO);
                // Every option starts its activity first and then dismisses, so the new screen
                // opens while the menu shrinks away.
                getActivity().startActivity(new Intent(getActivity(), NewPaymentActivity.class));
                dismiss();
                break;
            case R.id.payment_new_fill:
                trackEvent(Events.PLUS_REQUISITES);
                getActivity().startActivity(new Intent(getActivity(), NewPaymentFormActivity.class));
                dismiss();
                break;
            case R.id.payment_repeat:
                trackEvent(Events.PLUS_REPEAT);
                startActivity(new Intent(getActivity(), RepeatPaymentActivity.class));
                dismiss();
                break;
            case R.id.payment_ask:
                trackEvent(Events.PLUS_ASK);
                startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("Id", -1));
                dismiss();
                break;
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;
        if (!enter) {
            animateClosing(false);
            animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f);
            animation.setDuration(400);
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }
}
