/*
 * Adapts a list of accounts to RecyclerView rows, with an optional last row holding a
 * frame-animated loading spinner. View type 1 is an account row and type 2 is that footer, which
 * always takes the last position while showFooter is true. Setting the accounts or toggling the
 * footer calls notifyDataSetChanged, so every visible row rebinds. Each account row's holder
 * passes clicks to the listener given at construction, handing over itself so the listener can
 * read the bound account.
 */
package ru.rennezo.beat24.accounts.list;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.objects.accounts.AccountListObject;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.Symbols;

public class AccountsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setAccounts is first called; getItemCount counts null as zero rows.
     */
    private List<AccountListObject> accounts;
    private Context context;
    /**
     * Starts true, so before any data arrives the count is 1 and the only row is the spinner.
     */
    private boolean showFooter = true;
    private onAccountClickListener onAccountClickListener;

    public AccountsListAdapter(Context context, onAccountClickListener onAccountClickListener) {
        this.context = context;
        this.onAccountClickListener = onAccountClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer positions need no binding; only type 1 rows are filled from accounts, by the same
        // position.
        int viewType = getItemViewType(position);

        if (viewType == 1) {
            ((ViewHolder) holder).fill(accounts.get(position));
        }
    }

    // Every item plus one for the loader footer while it is shown
    @Override
    public int getItemCount() {
        // Example: 3 accounts with the footer shown gives 4; with it hidden, 3; with no accounts
        // set and the footer hidden, 0.
        int count = accounts == null ? 0 : accounts.size();
        count = showFooter ? count + 1 : count;
        return count;
    }

    public void setAccounts(List<AccountListObject> accounts) {
        this.accounts = accounts;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 accounts and the footer shown, the count is 4, so position 3 is type 2 and
        // positions 0 to 2 are type 1. With the footer hidden, every position is type 1.
        return showFooter && position == getItemCount() - 1 ? 2 : 1;
    }

    public void showFooter() {
        showFooter = true;
        notifyDataSetChanged();
    }

    public void hideFooter() {
        showFooter = false;
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.accounts_list_item, parent, false);
            // Return a new holder instance
            holder = new ViewHolder(v, onAccountClickListener, context);

        } else if (viewType == 2) {
            // The spinner layout is inflated only while accounts is null or empty; otherwise
            // holder stays null for this type.
            if ((accounts == null) || (viewType == 2 && accounts.size() == 0)) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.progress_bar_m_footer, parent, false);
                holder = new ViewHolder.FooterViewHolder(v);
            }
        }
        return holder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView accountName;
        private final TextView accountCurrency;
        private final TextView accountNumber;
        private final TextView accountAmount;

        /**
         * Reassigned on every fill, so after recycling it refers to the account most recently
         * bound, which is what a click reports.
         */
        public AccountListObject account;
        private onAccountClickListener onAccountClickListener;

        public ViewHolder(View view, onAccountClickListener onAccountClickListener, Context context) {
            super(view);

            this.onAccountClickListener = onAccountClickListener;

            accountName     = (TextView) view.findViewById(R.id.textViewAccountName);
            accountNumber   = (TextView) view.findViewById(R.id.textViewAccountNumber);
            accountCurrency = (TextView) view.findViewById(R.id.textViewAccountCurrency);
            accountAmount   = (TextView) view.findViewById(R.id.textViewAmount);

            // Custom font
            FontManager.getInstance(context).apply(view, FontManager.TYPEFACE.ROBOTO_REGULAR);

            // The whole row view is the click target, not a single child.
            this.itemView.setOnClickListener(this);
        }

        public void fill(AccountListObject account) {
            this.account = account;
            // A null name or number shows as empty text rather than the word "null".
            accountName.setText(account.name != null ? account.name : "");
            accountNumber.setText(account.number != null ? account.number : "");
            accountCurrency.setText(Symbols.getCurrencyName(account.currency));
            // The balance is concatenated directly with the symbol Symbols returns for the
            // currency code, with no separator.
            accountAmount.setText(account.balance + Symbols.getCurrency(account.currency));
        }

        @Override
        public void onClick(View v) {
            onAccountClickListener.onAccountClick(this);
        }

        public static class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View view) {
                super(view);
                // The imageView's background must be an AnimationDrawable, or the cast below
                // throws ClassCastException.
                ImageView loaderProgress = (ImageView) view.findViewById(R.id.imageView);
                // Size
                MainApplication.setLoaderSize(loaderProgress);
                // Animation
                AnimationDrawable frameAnimation = (AnimationDrawable) loaderProgress.getBackground();
                // The animation starts when the holder is built and is not stopped anywhere in
                // this adapter.
                frameAnimation.start();
            }
        }
    }

    /**
     * Callback for taps on account rows, given the tapped holder so its account field can be read.
     */
    public  interface onAccountClickListener {
        void onAccountClick(ViewHolder holder);
    }
}
