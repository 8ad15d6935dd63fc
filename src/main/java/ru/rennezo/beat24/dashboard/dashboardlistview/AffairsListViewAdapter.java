/*
 * Shows a mixed feed of chat themes, goals, payments to sign and notifications in one list.
 * getItemViewType maps each item's AffairsType to a view type. getView then inflates the layout
 * for that type, or reuses a recycled row only when the type stored in its tag matches. It binds
 * the fields for the item's class and sets a tap handler that opens the matching screen. Each row
 * keeps its child views in a ViewHolder under the plain tag, and its view type under the
 * R.id.view_type key of the same row.
 */
package ru.rennezo.beat24.dashboard.dashboardlistview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.TaskActivity;
import ru.rennezo.beat24.chat.ChatActivity;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.AffairsObject_v2;
import ru.rennezo.beat24.objects.AffairsType;
import ru.rennezo.beat24.objects.Theme;
import ru.rennezo.beat24.objects.affairs.Goal;
import ru.rennezo.beat24.objects.affairs.Notification;
import ru.rennezo.beat24.objects.affairs.Payment;
import ru.rennezo.beat24.payments.SignPaymentActivity;
import ru.rennezo.beat24.utils.FadingTextView;
import ru.rennezo.beat24.utils.Symbols;

public class AffairsListViewAdapter extends BaseAdapter {
    private static final String TAG = AffairsListViewAdapter.class.getSimpleName();
    Context ctx;
    ArrayList<AffairsObject_v2> affairs;
    String text;
    LayoutInflater lInflater;

    public AffairsListViewAdapter(Context context, ArrayList<AffairsObject_v2> affairs) {
        ctx = context;
        this.affairs = affairs;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    AffairsObject_v2 getAffair(int position) {
        return getItem(position);
    }

    @Override
    public int getViewTypeCount() {
        // The types returned below run from 1 to 6, and each type must be below this count, so 7
        // is the smallest count that covers them.
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        // Theme gives 1, Goal 2, Payment 3, Notification 4 and Undefined 5; any other value gives
        // 6. Separate types keep a recycled payment row from being handed to a theme item, and so
        // on.
        AffairsType t = affairs.get(position).type;
        switch (t) {
            case Theme:
                return 1;
            case Goal:
                return 2;
            case Payment:
                return 3;
            case Notification:
                return 4;
            case Undefined:
                return 5;
            default:
                return 6;
        }
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return affairs.size();
    }

    // элемент по позиции
    @Override
    public AffairsObject_v2 getItem(int position) {
        return affairs.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final AffairsObject_v2 affair = getItem(position);
        AffairsType t = affair.type;
        int viewType = getItemViewType(position);
        ViewHolder holder;
        // A row is rebuilt when none is passed in, or when the view type stored under
        // R.id.view_type differs from this row's type; otherwise the holder in its tag is reused.
        if (convertView == null || (Integer) convertView.getTag(R.id.view_type) != viewType) {
            LOG.d(this, getItemViewType(position) + "");
            // Goals, notifications, undefined and other types all use the notif layout; only
            // themes and payments have their own.
            switch (viewType) {
                case 1:
                    convertView = lInflater.inflate(R.layout.fragment_activities_msg_listview_item, parent, false);
                    break;
                case 2:
                    convertView = lInflater.inflate(R.layout.fragment_activities_notif_listview_item, parent, false);
                    break;
                case 3:
                    convertView = lInflater.inflate(R.layout.fragment_activities_pay_listview_item, parent, false);
                    break;
                case 4:
                    convertView = lInflater.inflate(R.layout.fragment_activities_notif_listview_item, parent, false);
                    break;
                default:
                    convertView = lInflater.inflate(R.layout.fragment_activities_notif_listview_item, parent, false);
            }
            convertView.setTag(R.id.view_type, viewType);
            holder = new ViewHolder();

            holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.MainLayout);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewAvatar);
            // As in the payment adapter, textViewCompanyName holds the view with id textViewMoney,
            // and textViewMoney holds the one with id textViewCompanyName.
            holder.textViewCompanyName = (TextView) convertView.findViewById(R.id.textViewMoney);
            holder.textViewMoney = (TextView) convertView.findViewById(R.id.textViewCompanyName);
            // count is looked up only for themes, and the theme case below is its only user. Since
            // themes have their own view type, a reused theme row always has count set.
            if (t == AffairsType.Theme) {
                holder.count = (TextView) convertView.findViewById(R.id.textView);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Forces the row to the list's current width on every bind.
        holder.mainLayout.getLayoutParams().width = parent.getWidth();

        // Undefined and any other type have no case here, so their rows get only the width set
        // above.
        switch (t) {
            case Theme:
                ((FadingTextView) holder.textViewCompanyName).setHtmlFromString(((Theme) affair.item).lastMessageText, true);
                holder.textViewMoney.setText(Html.fromHtml("" + ((Theme) affair.item).title));
                // The unread count is written on every bind but shown only when above zero, so a
                // recycled row never keeps an old badge.
                holder.count.setText(((Theme) affair.item).unreadMessagesCount + "");
                if (((Theme) affair.item).unreadMessagesCount > 0) {
                    holder.count.setVisibility(View.VISIBLE);
                } else holder.count.setVisibility(View.GONE);

                holder.imageView.setImageResource(R.drawable.m_ic_msg);
                // Each case replaces the row's click listener, so a reused row opens the item it
                // now shows.
                holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainApplication.mixpanel.track("Тап на кнопку «Посмотреть» // для сообщений", null);

                        // ChatActivity receives the theme's id and title.
                        ctx.startActivity(new Intent(ctx, ChatActivity.class)
                                .putExtra("Id", ((Theme) affair.item).id)
                                .putExtra("theme", ((Theme) affair.item).title));
                    }
                });
                break;
            case Goal:
                holder.textViewCompanyName.setText(Html.fromHtml(((Goal) affair.item).text));
                holder.imageView.setImageResource(R.drawable.m_ic_notif);
                holder.textViewMoney.setText(Html.fromHtml("" + ((Goal) affair.item).title));
                holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainApplication.mixpanel.track("Тап на кнопку «Посмотреть» // для задач", null);

                        // Goals and notifications both open TaskActivity with their title and
                        // text; taskType is true here and false in the notification case.
                        ctx.startActivity(new Intent(ctx, TaskActivity.class)
                                .putExtra("theme", ((Goal) affair.item).title)
                                .putExtra("simpleMsg", ((Goal) affair.item).text)
                                .putExtra("taskType", true));

                    }
                });

                break;
            case Payment:
                // An empty description clears the text, so a recycled row does not keep the
                // previous payment's text.
                if (!TextUtils.isEmpty(((Payment) affair.item).description)) {
                    holder.textViewCompanyName.setText(Html.fromHtml(((Payment) affair.item).description));
                } else {
                    holder.textViewCompanyName.setText(null);
                }

                // The font is loaded from assets on every payment bind.
                Typeface ruble = Typeface.createFromAsset(ctx.getAssets(), "RobotoRegular.ttf");
                holder.textViewMoney.setTypeface(ruble);

                holder.imageView.setImageResource(R.drawable.m_ic_write);
                // textViewBottom is looked up from the row on every payment bind rather than when
                // the holder is built.
                holder.textViewBottom = ((TextView) convertView.findViewById(R.id.textViewBottomText));
                // Locale.US fixes a dot as decimal separator with two places, e.g. 99.9 becomes
                // 99.90 before the currency sign.
                holder.textViewMoney.setText(String.format(Locale.US, "%.2f", ((Payment) affair.item).amount) + Symbols.getCurrency(((Payment) affair.item).currency));
                // This replaces the description set above, so the upper line ends with the
                // correspondent name and the description goes to the bottom line.
                holder.textViewCompanyName.setText(Html.fromHtml(((Payment) affair.item).corrFullname));
                holder.textViewBottom.setText(((Payment) affair.item).description);

                holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainApplication.mixpanel.track("Тап на кнопку «Подписать» // для платежей", null);

                        // accept is 1 here, while the repeat-payment list in
                        // ActivitiesListViewAdapter passes 3.
                        ctx.startActivity(new Intent(ctx, SignPaymentActivity.class)
                                .putExtra("paymentId", ((Payment) affair.item).id)
                                .putExtra("description", ((Payment) affair.item).description)
                                .putExtra("header", ((Payment) affair.item).amount + "")
                                .putExtra("time", ((Payment) affair.item).time)
                                .putExtra("accept", 1)
                                .putExtra("currency", ((Payment) affair.item).currency));

                    }
                });

                break;
            case Notification:
                // Notifications bind like goals but use their own icon and open TaskActivity with
                // taskType false.
                holder.textViewCompanyName.setText(Html.fromHtml(((Notification) affair.item).text));
                holder.textViewMoney.setText(Html.fromHtml("" + ((Notification) affair.item).title));
                holder.imageView.setImageResource(R.drawable.m_ic_notif_2);
                holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainApplication.mixpanel.track("Тап на кнопку «Посмотреть» // для уведомлений", null);
                        ctx.startActivity(new Intent(ctx, TaskActivity.class)
                                .putExtra("theme", ((Notification) affair.item).title)
                                .putExtra("simpleMsg", ((Notification) affair.item).text)
                                .putExtra("taskType", false));
                    }
                });

                break;
        }
        return convertView;
    }

    class ViewHolder {
        ImageView imageView;
        TextView textViewCompanyName;
        TextView textViewMoney;
        TextView textViewBottom;
        LinearLayout linearLayoutButtons;
        TextView count;
        RelativeLayout mainLayout;
    }

}
