/*
 * Lists filter choices as checkboxes, one per AtmFilterObject, and writes each check change
 * straight back into that object's isChecked field. Checking the entry named "Все банкоматы"
 * clears every later entry and redraws the list. getFilter then reads the first five flags as a
 * boolean array.
 */
package ru.rennezo.beat24.atms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.objects.AtmFilterObject;

public class AtmFilterAdapter extends BaseAdapter {
	/**
	 * Expects the button's tag to hold its list position as an Integer.
	 */
	CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			getItem((Integer) buttonView.getTag()).isChecked = isChecked;
		}
	};
	private ArrayList<AtmFilterObject> atmFilters;
	private LayoutInflater mInflater;
	@SuppressWarnings("unused")
	private Context ctx;

	public AtmFilterAdapter(Context ctx, LayoutInflater mInflater, ArrayList<AtmFilterObject> atmFilters) {
		super();
		this.ctx = ctx;
		this.mInflater = mInflater;
		this.atmFilters = atmFilters;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return this.atmFilters == null ? 0 : this.atmFilters.size();
	}

	@Override
	public AtmFilterObject getItem(int i) {
		return atmFilters.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {

		Holder holder = null;
		if (view == null) {
			view = this.mInflater.inflate(R.layout.custom_alert_dialog_atm_list_item, null);
			holder = new Holder();
			holder.box = (CheckBox) view.findViewById(R.id.checkBoxAtm);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
			// On a recycled row the old listener is removed first, so setChecked below cannot
			// write this position's state into the item the row showed before.
			holder.box.setOnCheckedChangeListener(null);
		}
		// Keeping the checkbox unfocusable leaves the list row able to take focus and clicks.
		holder.box.setFocusable(false);
		holder.box.setChecked(atmFilters.get(position).isChecked);
		holder.box.setText(atmFilters.get(position).name);

		holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					System.out.println(position + "--- :)");
					atmFilters.get(position).isChecked = true;
					// The entry is matched by its display text, and the loop starts at 1, so "all"
					// must be at index 0; unchecking it changes nothing else.
					if (atmFilters.get(position).name.equals("Все банкоматы")) {

						for (int i = 1; i < atmFilters.size(); i++) {
							atmFilters.get(i).isChecked = false;
						}
						// Redraws the rows so the cleared checkboxes show as unchecked.
						notifyDataSetChanged();
					}
				}
				else
					atmFilters.get(position).isChecked = false;
			}
		});

		return view;
	}

	public boolean[] getFilter() {
		// The list must hold at least five items, or get throws IndexOutOfBoundsException.
		return new boolean[] { atmFilters.get(0).isChecked, atmFilters.get(1).isChecked, atmFilters.get(2).isChecked,
				atmFilters.get(3).isChecked, atmFilters.get(4).isChecked };
	}

	static class Holder {
		CheckBox box;
	}

}
