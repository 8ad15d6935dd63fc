/*
 * Turns a list of accounts into rows for a list, one row per account, each showing the account's
 * name, its balance to two decimals and its currency symbol. The list may be null, in which case
 * the adapter reports no rows. setAccounts swaps in a new list and asks any attached list to
 * redraw. Rows are reused when the list hands back an earlier view, so each bind sets every field
 * and visibility again.
 */
package ru.rennezo.beat24.payments.repeatpayment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.objects.accounts.AccountObject;
import ru.rennezo.beat24.utils.Symbols;

public class AlertDialogAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    List<AccountObject> accounts ;


    public AlertDialogAdapter(Context context, List<AccountObject> accounts) {
        ctx = context;
        this.accounts=accounts;
        // The inflater is fetched once from the context and reused for every row that has to be
        // created.
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list never calls getItem or getView for it.
        return accounts!=null ? accounts.size() : 0;
    }

    // элемент по позиции
    @Override
    public AccountObject getItem(int position) {
        return accounts.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The ids are plain positions, so an id points to a different account once the list is
        // swapped.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        final View view = convertView;
        AccountObject p = getItem(position);
        // заполняем View в пункте списка данными счёта: название, баланс и валюта
        if (view == null) {
            // A new row is inflated only when nothing was recycled; otherwise the passed-in view
            // is filled again.
            convertView = lInflater.inflate(R.layout.list_item_alert_dialog, parent,
                    false);
        }

            // An account with id -1 shows only its name. Both branches are needed because a
            // recycled row may still carry the opposite visibility.
            if(p.getId()==-1) {
                convertView.findViewById(R.id.textView3).setVisibility(View.GONE);
                convertView.findViewById(R.id.textView2).setVisibility(View.GONE);

            } else{
                convertView.findViewById(R.id.textView3).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.textView2).setVisibility(View.VISIBLE);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.textView);

            tv.setText(p.getName());

        tv = (TextView) convertView.findViewById(R.id.textView2);

        // Locale.ENGLISH keeps a dot as the decimal separator on every device. For example, 1234.5
        // becomes "1234.50".
        tv.setText(String.format(Locale.ENGLISH,"%.2f",p.getBalance()));

        // The typeface is loaded from assets on every row bind, not cached.
        Typeface font = Typeface.createFromAsset(ctx.getAssets(),
                "RobotoRegular.ttf");

        tv = (TextView) convertView.findViewById(R.id.textView3);

        tv.setTypeface(font);
        tv.setText(Symbols.getCurrency(p.getCurrency()));
        return convertView;
    }

    public void setAccounts(List<AccountObject> accounts) {
        this.accounts = accounts;
        notifyDataSetChanged();
    }
}
