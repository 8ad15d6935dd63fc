/*
 * Inflates the payment processing screen, starts the frame animation on its loader image, and
 * applies the regular Roboto typeface to the inflated view before returning it. The fragment holds
 * no state and takes no arguments, so getInstance only constructs it and all setup happens in
 * onCreateView each time the view is built.
 */
package ru.rennezo.beat24.payments.create;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.utils.FontManager;

/**
 * Shown while the picture is uploaded and scanned. The host activity runs the loader and replaces
 * this fragment with the form or with the error fragment.
 */
public class NewPaymentProcessingFragment extends Fragment {

    public static NewPaymentProcessingFragment getInstance() {
        NewPaymentProcessingFragment fragment = new NewPaymentProcessingFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_new_processing, container, false);

        ImageView loader = (ImageView) view.findViewById(R.id.payment_new_processing_loader);
        MainApplication.setLoaderSize(loader);
        // The cast requires the loader's background in the layout to be an AnimationDrawable;
        // without start() the drawable shows only its first frame.
        AnimationDrawable frameAnimation = (AnimationDrawable) loader.getBackground();
        frameAnimation.start();

        // Applied to the inflated root after the loader is set up, and before the view is handed
        // back to the fragment.
        MainApplication.getFontManager(getActivity()).apply(view, FontManager.TYPEFACE.ROBOTO_REGULAR);
        return view;
    }
}
