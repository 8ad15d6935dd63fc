/*
 * Feeds the nearest-ATMs list: one row per Atm, filled by a ViewHolder, and an optional loading
 * footer after the last ATM. The footer takes one extra position and its own view type; setAtms
 * replaces the data and hides it. Clicks on a row or on its map button go through the holder to
 * OnAtmClickListener, which gets the holder (and so holder.atm) plus the clicked view.
 */
package ru.rennezo.beat24.atms.distance;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.objects.Atm;
import ru.rennezo.beat24.utils.FontManager;

public class AtmsListAdapter extends BaseAdapter {

	private final OnAtmClickListener onAtmClickListener;
	private List<Atm> atms;
	private boolean showFooter;
	private String searchWord;

	public interface OnAtmClickListener {
		public void onAtmClick(ViewHolder viewHolder, View clickedView);
	}

	public AtmsListAdapter(OnAtmClickListener onAtmClickListener) {
		super();
		this.showFooter = false;
		this.onAtmClickListener = onAtmClickListener;
	}

	@Override
	public int getCount() {
		// Example: 10 ATMs with the footer shown give 11; null ATMs with the footer give 1.
		return (atms != null ? atms.size() : 0) + (showFooter ? 1 : 0);
	}

	@Override
	public Atm getItem(int i) {
		// The footer position returns null. With 10 ATMs, position 10 is the footer.
		return i < atms.size() ? atms.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getViewTypeCount() {
		// Reported view types follow showFooter, so the list knows rows of two kinds may exist.
		return showFooter ? 2 : 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the last position, and only while the footer is shown, is type 1.
		return showFooter && position == getCount() - 1 ? 1 : 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if (viewType == 1) {
			// The view type lives under a keyed tag because the plain tag holds the ViewHolder. A
			// recycled view of the other type is inflated afresh.
			if (convertView == null || ((Integer) convertView.getTag(R.id.view_type) != 1)) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar_m_footer, parent,
						false);
				View progressBarImage = convertView.findViewById(R.id.imageView);
				MainApplication.setLoaderSize(progressBarImage);
				// The image background must be an AnimationDrawable; it starts once, when the
				// footer is inflated.
				AnimationDrawable frameAnimation = (AnimationDrawable) progressBarImage.getBackground();
				frameAnimation.start();
				convertView.setTag(R.id.view_type, 1);
			}
		} else if(viewType == 0){
			if (convertView == null || ((Integer) convertView.getTag(R.id.view_type) != 0)) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_atms_listiew_list_item,
						parent, false);
				ViewHolder viewHolder = new ViewHolder(convertView, onAtmClickListener);
				convertView.setTag(viewHolder);
				convertView.setTag(R.id.view_type, 0);
				// The font is applied only at inflation, and reused rows keep it.
				FontManager.getInstance(convertView.getContext()).apply(convertView, FontManager.TYPEFACE.OPENSANS_LIGHT);
			}
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			// searchWord may be null or empty; fill then skips the highlight.
			viewHolder.fill(getItem(position),searchWord);
		}
		return convertView;
	}

	public void showFooter() {
		this.showFooter = true;
		notifyDataSetChanged();
	}

	public void hideFooter() {
		this.showFooter = false;
		notifyDataSetChanged();
	}

	public void setSearchWord(String searchWord) {
		this.searchWord = searchWord;
		notifyDataSetChanged();
	}
	

	public void setAtms(List<Atm> atms) {
		this.atms = atms;
		// New data always drops the loading footer.
		this.showFooter = false;
		notifyDataSetChanged();
	}

	public static class ViewHolder implements View.OnClickListener {

		private final View rootView;
		private final OnAtmClickListener onAtmClickListener;

		public final Button showOnMapButton;

		public final RelativeLayout showOnMap;

		private final TextView bankName;

		private final TextView metro;
		private final TextView address;
		private final TextView workTime;
		
		private final TextView range;

		public Atm atm;
		

		/**
		 * A null item view is rejected at once instead of failing at the first findViewById.
		 */
		public ViewHolder(View itemView, OnAtmClickListener onAtmClickListener) {
			if (itemView == null) {
				throw new NullPointerException();
			}
			this.onAtmClickListener = onAtmClickListener;
			this.rootView = itemView;
			// The row and its map button share this listener, and onClick passes the clicked view
			// so the receiver can tell them apart.
			this.rootView.setOnClickListener(this);
			showOnMapButton = (Button) rootView.findViewById(R.id.button3);
			showOnMapButton.setOnClickListener(this);
			
			range = (TextView) rootView.findViewById(R.id.textViewRange);
			
			bankName = (TextView) rootView.findViewById(R.id.textViewBankName);
			metro = (TextView) rootView.findViewById(R.id.textViewMetro);
			address = (TextView) rootView.findViewById(R.id.textViewAddress);
			workTime = (TextView) rootView.findViewById(R.id.textView17);
			showOnMap = (RelativeLayout) rootView.findViewById(R.id.layout_showOnMap);
		}

		public void fill(Atm atm, String searchWord) {
			// Kept so click receivers can read which ATM the row shows.
			this.atm = atm;
			// Plain text is set first, so a recycled row loses any earlier highlight; the span
			// below replaces it only on a match.
			bankName.setText(atm.bankName);
			address.setText(atm.address);
			workTime.setText(atm.workTime);
			metro.setText(atm.metro);
			
			// Example: 1.23456 shows "1.235 км" and 2.0 shows "2 км"; a distance of exactly 0
			// shows nothing.
			DecimalFormat df = new DecimalFormat("0.###");
			range.setText((atm.distance == 0 ? "" : df.format(atm.distance)+" км"));
			
			if(TextUtils.isEmpty(atm.metro)) metro.setVisibility(View.GONE); else metro.setVisibility(View.VISIBLE);
			
			// Hidden on every bind, so a recycled row never carries over a shown map layout.
			this.showOnMap.setVisibility(View.GONE);
			
			// highlight the searched text in the bank name
			if(!TextUtils.isEmpty(searchWord) && !TextUtils.isEmpty(atm.bankName) ){
				// Both strings are lowercased for a case-insensitive match. Example: bank name
				// "ABC Bank" with search "bank" gives s = 4 and e = 8, and those bounds mark the
				// span.
				int s = Html.fromHtml(atm.bankName.toLowerCase()).toString().indexOf(searchWord.toLowerCase());
				if(s != -1){
					int e = s + searchWord.length();
					Spannable spannable = new SpannableString(atm.bankName);					
			    	spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#7dd3f7")), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					bankName.setText(spannable);
				}
			}
		}

		@Override
		public void onClick(View v) {
			// With no listener, clicks are ignored.
			if (onAtmClickListener != null) {
				onAtmClickListener.onAtmClick(this, v);
			}
		}

	}


}
