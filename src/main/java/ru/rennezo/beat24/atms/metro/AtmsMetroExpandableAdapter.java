/*
 * Backs an ExpandableListView of metro stations whose children are the ATM rows for each station.
 * A station's atms list sets three states: null means no children, empty means one loading footer
 * row, and non-empty means one row per ATM. getChildrenCount, getChildType, getChild and
 * getChildId all keep to that rule. setMetros installs the data and a snapshot, and filter narrows
 * the shown groups by name. Each ATM row's ViewHolder forwards clicks to the OnMetroClickListener
 * given at construction.
 */
package ru.rennezo.beat24.atms.metro;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.objects.Atm;
import ru.rennezo.beat24.objects.Metro;
import ru.rennezo.beat24.utils.FontManager;

/**
 * Metro stations are the groups and their ATMs the children. shownMetros is what is shown; allMetros
 * is the unfiltered copy that filter() searches.
 */
public class AtmsMetroExpandableAdapter extends BaseExpandableListAdapter {
    private Context ctx;
    private List<Metro> shownMetros = null;
    private List<Metro> allMetros = null;
    OnMetroClickListener onMetroClickListener;

    public AtmsMetroExpandableAdapter(Context ctx, OnMetroClickListener onMetroClickListener) {
        this.ctx = ctx;
        this.onMetroClickListener = onMetroClickListener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Mirrors getChildrenCount: for an empty list the single footer child is the Integer 1,
        // and 0 is returned when there is no data or no list.
        return shownMetros != null && shownMetros.get(groupPosition).atms != null ?
                (shownMetros.get(groupPosition).atms.isEmpty() ? 1 : shownMetros.get(groupPosition).atms.get(childPosition)) : 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids come from each Atm's hashCode, with 1 for the footer, so the stable ids declared by
        // hasStableIds hold only while those hash codes stay fixed.
        return shownMetros != null && shownMetros.get(groupPosition).atms != null ?
                (shownMetros.get(groupPosition).atms.isEmpty() ? 1 : shownMetros.get(groupPosition).atms.get(childPosition).hashCode()) : 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        int viewType = getChildType(groupPosition, childPosition);
        if (viewType == 1) {
            // A row is reused only if its view_type tag matches, because footer and ATM rows use
            // different layouts; a mismatched convertView is replaced by a fresh inflation.
            if (convertView == null || ((int)convertView.getTag(R.id.view_type) != 1)) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar_metro_footer, parent, false);
                convertView.setTag(R.id.view_type, 1);
            }
        } else if (viewType == 0) {
            if (convertView == null || ((int)convertView.getTag(R.id.view_type) != 0)) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.fragment_atms_listiew_list_item, parent, false);

                // The ViewHolder lives in the plain tag and the row type in the keyed view_type
                // tag, so both survive recycling.
                ViewHolder holder = new ViewHolder(convertView, onMetroClickListener);
                convertView.setTag(holder);
                convertView.setTag(R.id.view_type, 0);
                FontManager.getInstance(convertView.getContext()).apply(convertView, FontManager.TYPEFACE.OPENSANS_LIGHT);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // An empty search word is passed, so fill does no highlighting for these rows.
            holder.fill(shownMetros.get(groupPosition).atms.get(childPosition), "");
        }
        return convertView;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Type 1, the footer, covers both null and empty lists, but getChildrenCount gives null
        // lists no children, so only empty lists actually show the footer.
        return shownMetros.get(groupPosition).atms != null && shownMetros.get(groupPosition).atms.size() != 0 ? 0 : 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // For example, null atms gives 0, an empty list gives 1 (the footer), and a list of 3 ATMs
        // gives 3.
        return shownMetros != null && shownMetros.get(groupPosition).atms != null ?
                (shownMetros.get(groupPosition).atms.isEmpty() ? 1 : shownMetros.get(groupPosition).atms.size()) : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return shownMetros.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return shownMetros == null ? 0 : shownMetros.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return shownMetros != null ? shownMetros.get(groupPosition).hashCode() : 0;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_metro, parent, false);
        }
        // The background is set on every bind, not only on inflation, because a recycled view may
        // come from a group in the other expanded state.
        if (isExpanded) {
            v.setBackgroundColor(ctx.getResources().getColor(R.color.metro_item));
        } else {
            v.setBackgroundColor(ctx.getResources().getColor(R.color.white));
        }
        ((TextView) v.findViewById(R.id.metro_name)).setText(shownMetros.get(groupPosition).name);
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * shownMetros is the caller's list itself until filter() replaces it with a new list; the
     * caller's list is never edited. allMetros is a separate snapshot.
     */
    public void setMetros(List<Metro> metros) {
        shownMetros = metros;
        allMetros = new ArrayList<>(metros);
        notifyDataSetChanged();
    }

    /**
     * Replaces only the filter snapshot, leaving shownMetros and the display untouched until the
     * next filter call.
     */
    public void saveAllMetros(List<Metro> metros) {
        allMetros = new ArrayList<>(metros);
    }

    /**
     * Matches station names against the snapshot by case-insensitive substring. Empty text
     * restores a fresh copy, after which shownMetros is no longer the caller's list. Does nothing
     * before setMetros.
     */
    public void filter(String charText) {
        if (shownMetros != null) {
            if (charText.length() > 0) {
                shownMetros = new ArrayList<>();
                for (Metro metro : allMetros) {
                    // Both sides are lowercased with the default locale, so the text "par" matches
                    // a station named "Park".
                    if (metro.name.toLowerCase().contains(charText.toLowerCase())) {
                        shownMetros.add(metro);
                    }
                }
                notifyDataSetChanged();
            } else {
                shownMetros = new ArrayList<>(allMetros);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds one ATM row. The same holder listens for clicks on the whole row and on
     * showOnMapButton, and passes the clicked view along so the listener can tell them apart.
     */
    public static class ViewHolder implements View.OnClickListener {
        private final View rootView;
        public final RelativeLayout showOnMap;
        private final OnMetroClickListener metroClickListener;
        public final Button showOnMapButton;
        private final TextView range;
        private final TextView bankName;
        private final TextView metro;
        private final TextView address;
        private final TextView workTime;
        public Atm atm;

        public ViewHolder(View itemView, final OnMetroClickListener metroClickListener) {
            // Fails fast on a null row, since every field below is looked up inside it.
            if (itemView == null) {
                throw new NullPointerException();
            }

            this.metroClickListener = metroClickListener;

            rootView = itemView;
            rootView.setOnClickListener(this);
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
            this.atm = atm;
            bankName.setText(atm.bankName);
            address.setText(atm.address);
            workTime.setText(atm.workTime);
            metro.setText(atm.metro);
            DecimalFormat df = new DecimalFormat("0");
            // distance is multiplied by 1000 and rounded to a whole number by the "0" pattern with
            // half-even rounding, so 0.4567 becomes "457" plus the unit suffix. A distance of
            // exactly 0 leaves the field blank.
            range.setText(atm.distance == 0 ? "" : df.format(atm.distance * 1000) +  " м");
            if (TextUtils.isEmpty(atm.metro)) {
                metro.setVisibility(View.GONE);
            } else {
                metro.setVisibility(View.VISIBLE);
            }
            // The show-on-map layout is hidden on every bind, whatever the ATM.
            showOnMap.setVisibility(View.GONE);

            // Highlighting is case-sensitive and works on text built from the bank name, with a
            // null name turned into empty text.
            Editable spannable = new SpannableStringBuilder(atm.bankName == null ? "" : atm.bankName);
            if (!TextUtils.isEmpty(searchWord) &&
                    !TextUtils.isEmpty(atm.bankName)) {
                String text = spannable.toString();
                int index = text.indexOf(searchWord);
                while (index != -1 && index < text.length()) {
                    spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#7dd3f7")),
                            index, index + searchWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(Color.WHITE), index,
                            index + searchWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The search resumes after the end of each match, so matches never overlap:
                    // "aaa" searched for "aa" marks only index 0. The non-empty word required
                    // above keeps the index moving forward.
                    index = text.indexOf(searchWord, index + searchWord.length());
                    EMP.d(this, "index: " + index);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks are dropped when no listener was given.
            if (metroClickListener != null) {
                metroClickListener.onAtmClick(this, v);
            }
        }
    }

    public interface OnMetroClickListener {
        /**
         * v is either the row itself or showOnMapButton.
         */
        void onAtmClick(ViewHolder holder, View v);
    }
}
