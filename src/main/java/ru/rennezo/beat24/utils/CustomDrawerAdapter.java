/*
 * Feeds drawer rows from the list handed to ArrayAdapter, inflating the given row layout itself
 * and reusing rows through a holder stored in each view's tag. Every getView call rebinds icon,
 * title and badge, so a recycled row never keeps the values of the item it showed before.
 */
package ru.rennezo.beat24.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.objects.NavigationDrawerObject;

/**
 * Rows of the navigation drawer: icon, title and, when it is not "0", the badge.
 */
public class CustomDrawerAdapter extends ArrayAdapter<NavigationDrawerObject> {

    /**
     * Stored because getView inflates the layout itself instead of using ArrayAdapter's default
     * single-TextView binding.
     */
    private final int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<NavigationDrawerObject> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
            holder = new DrawerItemHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
            holder.title = (TextView) convertView.findViewById(R.id.drawer_item_title);
            holder.badge = (TextView) convertView.findViewById(R.id.drawer_item_badge);
            // The font is applied only when a row is first inflated; recycled rows already carry
            // it.
            FontManager.getInstance(getContext()).apply(convertView, FontManager.TYPEFACE.ROBOTO_REGULAR);
            convertView.setTag(holder);
        } else {
            // The tag is only ever set to a DrawerItemHolder in the branch above, so the cast
            // holds for rows this adapter created.
            holder = (DrawerItemHolder) convertView.getTag();
        }

        NavigationDrawerObject item = getItem(position);
        holder.icon.setImageResource(item.iconRes);
        holder.title.setText(item.title);
        // The badge is hidden when the text is null, empty or the literal "0", and GONE frees its
        // space. Both branches set visibility because a recycled row may arrive in either state.
        if (TextUtils.isEmpty(item.badge) || "0".equals(item.badge)) {
            holder.badge.setVisibility(View.GONE);
        } else {
            holder.badge.setText(item.badge);
            holder.badge.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private static class DrawerItemHolder {
        ImageView icon;
        TextView title;
        TextView badge;
    }
}
