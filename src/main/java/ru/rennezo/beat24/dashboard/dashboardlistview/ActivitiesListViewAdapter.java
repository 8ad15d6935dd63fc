/*
 * Lists payments for repeating, showing each one's correspondent name and amount with a currency
 * sign. getView builds or reuses a row through a ViewHolder, binds the Payment held in each
 * AffairsObject_v2, and sets a tap that opens SignPaymentActivity in repeat mode. When the adapter
 * is built with a search text, the first match of that text in a payment's description is
 * highlighted, and that description replaces the name in the row.
 */
package ru.rennezo.beat24.dashboard.dashboardlistview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.AnalyticsHelper;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.objects.AffairsObject_v2;
import ru.rennezo.beat24.objects.affairs.Payment;
import ru.rennezo.beat24.payments.SignPaymentActivity;
import ru.rennezo.beat24.utils.Symbols;

public class ActivitiesListViewAdapter extends BaseAdapter {
    private static final String TAG = "UserListAdapter";
    String text;
    String url_payment_search = MainApplication.url + "Payments/GetPayments";
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<AffairsObject_v2> activities;
    ArrayList<AffairsObject_v2> search;

    /**
     * Built this way, text stays null, so the highlight branch in getView never runs.
     */
    public ActivitiesListViewAdapter(Context context, ArrayList<AffairsObject_v2> activities) {
        ctx = context;
        this.activities = activities;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * text is the search string matched case-insensitively against payment descriptions in
     * getView.
     */
    public ActivitiesListViewAdapter(Context context, ArrayList<AffairsObject_v2> activities_v2, String text) {
        ctx = context;
        this.activities = activities_v2;
        this.text = text;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    AffairsObject_v2 getUser(int position) {
        return ((AffairsObject_v2) getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports the same type, so any recycled view has the one item layout and its
        // holder.
        return 1;
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return activities.size();
    }

    // элемент по позиции
    @Override
    public AffairsObject_v2 getItem(int position) {
        return activities.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AffairsObject_v2 activity = getItem(position);
        ViewHolder holder;

        // The holder keeps the looked-up child views in the row's tag, so recycled rows skip the
        // findViewById calls.
        if (convertView == null) {

            convertView = lInflater.inflate(R.layout.fragment_activities_repeat_pay_listview_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = ((ImageView) convertView.findViewById(R.id.imageViewAvatar));
            // The field names are crossed with the ids: textViewCompanyName holds the view with id
            // textViewMoney, and textViewMoney holds the one with id textViewCompanyName.
            holder.textViewCompanyName = ((TextView) convertView.findViewById(R.id.textViewMoney));
            holder.textViewMoney = ((TextView) convertView.findViewById(R.id.textViewCompanyName));
            holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.MainLayout);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Forces the row to the list's current width on every bind.
        holder.mainLayout.getLayoutParams().width = parent.getWidth();
        // Every item is cast to Payment, so the list must hold only payment affairs, or the cast
        // throws ClassCastException.
        holder.textViewCompanyName.setText(Html.fromHtml(((Payment) activity.item).corrFullname));
        Typeface ruble = Typeface.createFromAsset(ctx.getAssets(), "RobotoRegular.ttf");
        holder.textViewMoney.setTypeface(ruble);

        holder.imageView.setImageResource(R.drawable.m_ic_write);
        // Locale.US fixes a dot as decimal separator with two places, e.g. 1234.5 becomes 1234.50
        // before the currency sign.
        holder.textViewMoney.setText(String.format(Locale.US, "%.2f", ((Payment) activity.item).amount) + Symbols.getCurrency(((Payment) activity.item).currency));
        holder.imageView.setImageResource(R.drawable.m_ic_cash_out);


        // A fresh listener replaces the old one on each bind, so a recycled row opens the payment
        // it now shows.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.trackEvent(ctx, Events.PAYMENT_REPEAT_ITEM_SELECT);
                MainApplication.mixpanel.track("Тап по элементу списка // повтор платежа", null);

                // The extras pass the payment's id, description, amount, time and currency to
                // SignPaymentActivity, along with fixed accept, paymentToDel and repeat values for
                // this list.
                ctx.startActivity(new Intent(ctx, SignPaymentActivity.class)
                        .putExtra("paymentId", ((Payment) activity.item).id)
                        .putExtra("description", ((Payment) activity.item).description)
                        .putExtra("header", ((Payment) activity.item).amount + "")
                        .putExtra("time", ((Payment) activity.item).time)
                        .putExtra("accept", 3)
                        .putExtra("paymentToDel", -1231)
                        .putExtra("currency", ((Payment) activity.item).currency)
                        .putExtra("repeat", true));


            }
        });

        // The name is set above on every bind, so a recycled row loses any highlight from its
        // previous payment before this check runs.
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(((Payment) activity.item).description)) {

            // The match index comes from the description with HTML stripped and both sides
            // lowercased. For example, text "rent" in "Office Rent" gives s = 7 and e = 11.
            int s = Html.fromHtml(((Payment) activity.item).description.toLowerCase()).toString().indexOf(text.toLowerCase());
            if (s != -1) {
                int e = s + text.length();

                Spannable spanna = new SpannableString(((Payment) activity.item).description);
                // A blue background and white text mark the matched range, and EXCLUSIVE_EXCLUSIVE
                // keeps the spans from growing over text inserted at their edges.
                spanna.setSpan(new BackgroundColorSpan(Color.parseColor("#7dd3f7")), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanna.setSpan(new ForegroundColorSpan(Color.WHITE), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.textViewCompanyName.setText(spanna);
            }
        }


        return convertView;
    }

    class ViewHolder {
        ImageView imageView;
        TextView textViewCompanyName;
        TextView textViewMoney;
        TextView count;
        RelativeLayout mainLayout;
    }

}
