/*
 * Error screen for creating a payment from a picture, with one button that replaces this fragment
 * in the activity's root container by the file-choice fragment so the user can pick an image
 * again. The layout is inflated and its text set to the regular Roboto face through the app's font
 * manager. Attaching requires the host activity to implement FragmentCallbacksListener, and the
 * cast reference is kept in a field.
 */
package ru.rennezo.beat24.payments.create;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.utils.FontManager;

public class NewPaymentErrorFragment extends Fragment {
    private FragmentCallbacksListener fragmentCallbacksListener;

    public static NewPaymentErrorFragment getInstance() {
        return new NewPaymentErrorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_new_error, container, false);
        Button repeat = (Button) view.findViewById(R.id.button_repeat);
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().beginTransaction().replace(R.id.payments_new_root, NewPaymentFilesFragment.getInstance()).commit();
            }
        });

        MainApplication.getFontManager(getActivity()).apply(view, FontManager.TYPEFACE.ROBOTO_REGULAR);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host makes attachment fail at once with a RuntimeException.
        if (!(activity instanceof FragmentCallbacksListener))
            throw new RuntimeException("Parent activity must implement " + FragmentCallbacksListener.class.getSimpleName() + " interface");
        this.fragmentCallbacksListener = (FragmentCallbacksListener) activity;
    }
}
