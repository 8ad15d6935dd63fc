/*
 * Lists transactions with their date, signed amount and counterpart, plus an optional loading
 * footer as the last row. getCount and getItemViewType treat the footer as one extra position
 * after the data. getView inflates either a transaction row, bound through ViewHolder.fill, or a
 * footer whose loader animation is started when it is inflated. showFooter and hideFooter toggle
 * that extra row and refresh the list, and setTransactions swaps the data.
 */
package ru.rennezo.beat24.dashboard.dashboardlistview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.objects.TransactionObject;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.Symbols;

public class OrderingListViewAdapter extends BaseAdapter {
    private static final String TAG = "OrderingListViewAdapter";

    private Context ctx;
    private LayoutInflater lInflater;
    private List<TransactionObject> transactions;

    /**
     * The footer is shown from construction until hideFooter is called.
     */
    private boolean showFooter = true;
    private OnTransactionClickListener onTransactionClickListener;

    public OrderingListViewAdapter(Context context, List<TransactionObject> transactions) {
        ctx = context;
        this.transactions = transactions;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so with the footer on the list shows only the loader row.
        // For example, 20 transactions plus the footer give 21 rows.
        return (transactions == null ? 0 : transactions.size()) + (showFooter ? 1 : 0);
    }

    @Override
    public TransactionObject getItem(int position) {
        // Positions past the data, such as the footer, would throw here; getView calls this only
        // for type 0 rows.
        return transactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            // The font and holder are set only when a row is inflated, and recycled rows keep
            // them. The two view types keep footer and transaction rows from being swapped.
            if (convertView == null) {
                convertView = lInflater.inflate(R.layout.fragment_cashflow_listview_item, parent, false);

                MainApplication.getFontManager(ctx).apply(convertView, FontManager.TYPEFACE.ROBOTO_REGULAR);

                // The holder captures the adapter's listener as it is at inflation time.
                ViewHolder viewHolder = new ViewHolder(convertView, onTransactionClickListener);
                convertView.setTag(viewHolder);
            }

            TransactionObject transaction = getItem(position);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.fill(transaction);
        } else if (viewType == 1) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar_m_footer, parent, false);

                ImageView loader = (ImageView) convertView.findViewById(R.id.imageView);
                MainApplication.setLoaderSize(loader);

                // The loader's background must be an AnimationDrawable; it is started only when
                // the footer is inflated.
                AnimationDrawable drawable = (AnimationDrawable) loader.getBackground();
                drawable.start();
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Replaces the list reference and refreshes, so passing the same list after changing it also
     * redraws.
     */
    public void setTransactions(List<TransactionObject> transactions) {
        this.transactions = transactions;
        notifyDataSetChanged();
    }

    // the last row is the loading footer while it is shown
    @Override
    public int getItemViewType(int position) {
        // For example, with 20 transactions and the footer on, getCount is 21 and only position 20
        // is type 1.
        return (showFooter && position == getCount() - 1) ? 1 : 0;
    }

    public void showFooter() {
        showFooter = true;
        notifyDataSetChanged();
    }

    public void hideFooter() {
        showFooter = false;
        notifyDataSetChanged();
    }

    public static class ViewHolder implements View.OnClickListener {
        /**
         * Each holder keeps its own formatter, giving a two-digit day, month and year.
         */
        private SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy", Locale.ENGLISH);
        private OnTransactionClickListener onTransactionClickListener;
        private TextView date;
        private TextView amount;
        private TextView counterpartName;

        private TransactionObject transaction;

        public ViewHolder(View itemView, OnTransactionClickListener onTransactionClickListener) {
            this.onTransactionClickListener = onTransactionClickListener;

            date = (TextView) itemView.findViewById(R.id.textView2);
            amount = (TextView) itemView.findViewById(R.id.textViewCompanyName);
            counterpartName = (TextView) itemView.findViewById(R.id.textViewMoney);
        }

        public void fill(TransactionObject transaction) {
            this.transaction = transaction;

            // docDate is in seconds
            Date d = new Date((long) (Double.parseDouble(String.valueOf(transaction.docDate)) * 1000));
            // The seconds are parsed from docDate's string form and multiplied by 1000 for Date,
            // e.g. 1600000000 becomes 1600000000000 ms, which is then shown as dd.MM.yy.
            date.setText(format.format(d));
            // The amount text comes from Symbols.withKopeiki, with the currency sign from
            // Symbols.getCurrency appended.
            amount.setText(Symbols.withKopeiki(transaction.amount) + Symbols.getCurrency(transaction.currency));
            counterpartName.setText(transaction.counterpartName);

            // Negative amounts are red; zero and positive amounts are green.
            if (transaction.amount < 0) {
                amount.setTextColor(amount.getResources().getColor(R.color.l_cash_money_red));
            } else {
                amount.setTextColor(amount.getResources().getColor(R.color.l_cash_money_green));
            }
        }

        @Override
        public void onClick(View v) {
            // Reports the transaction from the last fill call; with no listener the tap is
            // ignored.
            if (onTransactionClickListener != null) {
                onTransactionClickListener.onTransactionClick(transaction);
            }
        }
    }

    /**
     * Callback for a tapped transaction row.
     */
    public interface OnTransactionClickListener {
        void onTransactionClick(TransactionObject transaction);
    }
}
