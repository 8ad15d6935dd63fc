/*
 * Turns the deal list into rows, with an optional loading footer as the last row. getCount adds
 * one row when showFooter is set. getItemViewType maps that row to the loader type and each deal
 * to a type by its Deal.TYPE. getView reuses a convertView only if its view_type tag matches;
 * otherwise newView inflates a layout, attaches a ViewHolder for deal rows and tags the type. The
 * fragment drives the adapter through setDeals, addDeals, showFooter and hideFooter, and each of
 * these notifies the list.
 */
package ru.rennezo.beat24.dashboard.finance;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.objects.Payment;
import ru.rennezo.beat24.objects.Theme;
import ru.rennezo.beat24.utils.FontManager;

public class FinanceListAdapter extends BaseAdapter {

    private boolean showFooter = false;
    /**
     * Null means no data; getCount treats it as zero rows.
     */
    private List<Deal> deals;
    /**
     * Passed to every holder that newView creates; holders skip the callback when it is null.
     */
    private OnDealClickListener onDealClickListener;

    @Override
    public int getCount() {
        return (deals != null ? deals.size() : 0) + (showFooter ? 1 : 0);
    }

    @Override
    public Deal getItem(int position) {
        // Valid only for positions below deals.size(); the footer position has no deal.
        return deals.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The values run from 0 to getViewTypeCount() - 1, so that ListView can index its recycling
     * pools by type.
     */
    private static final int VIEW_TYPE_THEME = 0;
    private static final int VIEW_TYPE_GOAL = 1;
    private static final int VIEW_TYPE_PAYMENT = 2;
    private static final int VIEW_TYPE_NOTIFICATION = 3;
    private static final int VIEW_TYPE_LOADER = 4;

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 deals and the footer shown, getCount is 4: position 3 is the loader, and
        // positions 0 to 2 are typed by their deal. Message, Document and Unsupported deals get
        // -1, which AdapterView treats as a type whose views are not recycled.
        return showFooter && position == getCount() - 1 ? VIEW_TYPE_LOADER :
                deals.get(position).type == Deal.TYPE.Theme ? VIEW_TYPE_THEME :
                        deals.get(position).type == Deal.TYPE.Goal ? VIEW_TYPE_GOAL :
                                deals.get(position).type == Deal.TYPE.Payment ? VIEW_TYPE_PAYMENT :
                                        deals.get(position).type == Deal.TYPE.Notification ? VIEW_TYPE_NOTIFICATION : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        // newView tags every view it returns with view_type, so a recycled view always carries the
        // int this cast reads.
        if (convertView == null || (int) convertView.getTag(R.id.view_type) != viewType) {
            convertView = newView(position, parent);
        }

        // newView returns null for a type it has no layout for, such as -1.
        if (convertView == null) {
            return null;
        }

        // The loader row has no holder in its default tag, so fill is skipped for it.
        if (viewType != VIEW_TYPE_LOADER) {
            ((ViewHolder) convertView.getTag()).fill(getItem(position));
        }

        return convertView;
    }

    public View newView(int position, ViewGroup parent) {
        View v;
        ViewHolder holder = null;

        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_LOADER) {

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar_m_footer, parent, false);

            View progressBar = v.findViewById(R.id.imageView);
            MainApplication.setLoaderSize(progressBar);

            // Starts the frame animation on the progress image's background; the cast needs that
            // background to be an AnimationDrawable.
            AnimationDrawable frameAnimation = (AnimationDrawable) progressBar.getBackground();
            frameAnimation.start();

        } else if (viewType == VIEW_TYPE_THEME) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_activities_msg_listview_item, parent, false);
            holder = new ThemeViewHolder(v, onDealClickListener);
        } else if (viewType == VIEW_TYPE_GOAL) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_activities_msg_listview_item, parent, false);
            holder = new GoalViewHolder(v, onDealClickListener);
        } else if (viewType == VIEW_TYPE_PAYMENT) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_activities_msg_listview_item, parent, false);
            holder = new PaymentViewHolder(v, onDealClickListener);
        } else if (viewType == VIEW_TYPE_NOTIFICATION) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_activities_msg_listview_item, parent, false);
            holder = new NotificationViewHolder(v, onDealClickListener);
        } else
            return null;

        // Fonts are applied once when a row is inflated, not on every rebind.
        FontManager.getInstance(v.getContext()).apply(v, FontManager.TYPEFACE.OPENSANS_LIGHT);
        if (holder != null)
            v.setTag(holder);
        // The holder goes in the default tag and the type in a keyed tag, so getView can check the
        // type before reusing a row.
        v.setTag(R.id.view_type, viewType);

        return v;
    }

    public void setDeals(List<Deal> deals) {
        this.deals = deals;
        notifyDataSetChanged();
    }

    /**
     * If both lists exist, the new deals are appended. If the incoming list is null and a list
     * already exists, the method returns without notifying. If no list exists yet, as after
     * setDeals(null), the new deals are copied into a fresh ArrayList rather than stored by
     * reference.
     */
    public void addDeals(List<Deal> deals) {
        if (this.deals != null && deals != null){
            this.deals.addAll(deals);
        }else if (this.deals != null){
            return;
        }else {
            this.deals = new ArrayList<>();
            this.deals.addAll(deals);
        }
        notifyDataSetChanged();
    }

    public void showFooter() {
        showFooter = true;
        notifyDataSetChanged();
    }

    public void hideFooter() {
        showFooter = false;
        notifyDataSetChanged();
    }

    /**
     * Keeps the deal last passed to fill, so a click can report which row was tapped. The
     * constructor rejects a null view and registers the holder as that view's click listener.
     */
    public static abstract class ViewHolder implements View.OnClickListener {

        private final View rootView;
        public final OnDealClickListener onDealClickListener;
        public Deal deal;

        public ViewHolder(View itemView, OnDealClickListener onDealClickListener) {
            if (itemView == null) {
                throw new NullPointerException();
            }

            this.onDealClickListener = onDealClickListener;
            rootView = itemView;
            rootView.setOnClickListener(this);
        }

        public void fill(Deal deal) {
            this.deal = deal;
        }

        @Override
        public void onClick(View v) {
            if (onDealClickListener != null) {
                onDealClickListener.onDealClick(this);
            }
        }

    }

    public static class ThemeViewHolder extends ViewHolder implements View.OnClickListener {
        private TextView title;
        private ImageView state;

        public ThemeViewHolder(View itemView, OnDealClickListener onDealClickListener) {
            super(itemView, onDealClickListener);
            state = (ImageView) itemView.findViewById(R.id.imageViewAvatar);
            title = (TextView) itemView.findViewById(R.id.textViewCompanyName);
        }

        @Override
        public void fill(Deal deal) {
            super.fill(deal);
            // For deals built by Deal.DESERIALIZER, a Theme deal's item is a ThemeItem, which is a
            // Theme subclass, so this cast matches.
            Theme item = (Theme) deal.item;
            state.setImageResource(R.drawable.ic_action_chat);
            title.setText(item.lastMessageText);
        }
    }

    public static class GoalViewHolder extends ViewHolder implements View.OnClickListener {


        private TextView title;

        public GoalViewHolder(View itemView, OnDealClickListener onDealClickListener) {
            super(itemView, onDealClickListener);
            title = (TextView) itemView.findViewById(R.id.textViewCompanyName);
        }

        @Override
        public void fill(Deal deal) {
            super.fill(deal);
        }
    }

    public static class PaymentViewHolder extends ViewHolder implements View.OnClickListener {
        private TextView title;
        private ImageView state;

        public PaymentViewHolder(View itemView, OnDealClickListener onDealClickListener) {
            super(itemView, onDealClickListener);
            state = (ImageView) itemView.findViewById(R.id.imageViewAvatar);
            title = (TextView) itemView.findViewById(R.id.textViewCompanyName);
        }

        @Override
        public void fill(Deal deal) {
            super.fill(deal);
            // For deals built by Deal.DESERIALIZER, a Payment deal's item is a PaymentItem, a
            // Payment subclass.
            Payment item = (Payment) deal.item;
            state.setImageResource(R.drawable.ic_action_chat);
            title.setText(item.corrFullName);
        }
    }

    public static class NotificationViewHolder extends ViewHolder implements View.OnClickListener {
        private TextView title;


        public NotificationViewHolder(View itemView, OnDealClickListener onDealClickListener) {
            super(itemView, onDealClickListener);
            title = (TextView) itemView.findViewById(R.id.textViewCompanyName);
        }

        @Override
        public void fill(Deal deal) {
            super.fill(deal);
        }
    }

    /**
     * Receives the whole holder; the callee reads holder.deal to find the clicked deal.
     */
    public static interface OnDealClickListener {
        void onDealClick(ViewHolder viewHolder);
    }

}
