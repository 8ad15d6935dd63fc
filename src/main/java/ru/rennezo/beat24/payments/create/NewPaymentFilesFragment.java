/*
 * First screen of creating a payment: it sets up the action bar and offers a take-photo button and
 * a from-gallery button. Clicks are logged as analytics events and passed to the host activity
 * through FragmentCallbacksListener, which onAttach checks and stores, so the activity decides how
 * the image is obtained. Up on the action bar logs a back event and closes the host activity.
 */
package ru.rennezo.beat24.payments.create;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.core.CoreFragment;
import ru.rennezo.beat24.utils.FontManager;

public class NewPaymentFilesFragment extends CoreFragment implements View.OnClickListener {
    private FragmentCallbacksListener fragmentCallbacksListener;

    public static NewPaymentFilesFragment getInstance() {
        return new NewPaymentFilesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_new_files, container, false);

        // Shows a fixed title with an Up arrow, and sets the action bar icon to a colour resource.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.color.trans);
        actionBar.setTitle("\u041d\u043e\u0432\u044b\u0439 \u043f\u043b\u0430\u0442\u0435\u0436");

        MainApplication.getFontManager(getActivity()).apply(view,FontManager.TYPEFACE.ROBOTO_REGULAR);
        view.findViewById(R.id.payment_new_make_photo).setOnClickListener(this);
        view.findViewById(R.id.payment_new_from_gallery).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.payment_new_make_photo:
                trackEvent(Events.NEW_PAYMENT_PHOTO);
                // The listener is set in onAttach, which runs before the view is created, so it is
                // present by the time a button can be clicked.
                fragmentCallbacksListener.requestImportByCamera();
                break;
            case R.id.payment_new_from_gallery:
                trackEvent(Events.NEW_PAYMENT_GALLERY);
                fragmentCallbacksListener.requestImportFromGallery();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                trackEvent(Events.NEW_PAYMENT_BACK);
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without the interface fails here with a RuntimeException.
        if (!(activity instanceof FragmentCallbacksListener))
            throw new RuntimeException("Parent activity must implement " + FragmentCallbacksListener.class.getSimpleName() + " interface");
        this.fragmentCallbacksListener = (FragmentCallbacksListener) activity;
    }
}
