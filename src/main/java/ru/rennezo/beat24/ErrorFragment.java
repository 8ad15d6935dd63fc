package ru.rennezo.beat24;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.rennezo.beat24.dashboard.FinanceFragment;
import ru.rennezo.beat24.utils.FontManager;

/**
 * Shown in place of a screen whose data could not be loaded: a message and a retry button that
 * puts the screen back into the same container.
 */
public class ErrorFragment extends Fragment {

    /**
     * The dashboard's affairs feed (FinanceFragment in finance_container).
     */
    public static final int TYPE_DASHBOARD = 1;

    private static final String ARG_TYPE = "type";

    private int type;

    public static Fragment newInstance(int type) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments() != null ? getArguments().getInt(ARG_TYPE) : TYPE_DASHBOARD;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error, container, false);
        ((TextView) view.findViewById(R.id.error_message)).setText("Не удалось загрузить данные.\nПроверьте подключение к интернету.");
        view.findViewById(R.id.error_repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        FontManager.getInstance(getActivity()).apply(view, FontManager.TYPEFACE.ROBOTO_REGULAR);
        return view;
    }

    private void retry() {
        switch (type) {
            case TYPE_DASHBOARD:
                getFragmentManager().beginTransaction()
                        .replace(R.id.finance_container, FinanceFragment.newInstance("", ""))
                        .commit();
                break;
        }
    }
}
