/*
 * Holds a FinanceFragment: onCreate queues a child transaction that puts it in
 * R.id.finance_container, and onCreateView inflates the layout holding that container.
 */
package ru.rennezo.beat24.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.rennezo.beat24.R;

public class FinanceContainerFragment extends Fragment {
	SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create fragment
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

		// replace removes any fragment already in the container, so only this new one is left
		// there.
		fragmentTransaction.replace(R.id.finance_container,
				FinanceFragment.newInstance("", ""));
		// commit only schedules the transaction, so it runs later, once the view with the
		// container exists.
		fragmentTransaction.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_finance_container, container, false);
	}
}
