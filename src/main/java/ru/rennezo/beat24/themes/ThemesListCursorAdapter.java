/*
 * Backs a ListView of themes taken from a plain List, with an optional trailing loading row. When
 * the footer is shown, getCount adds one row and getItemViewType marks that last row as type 1.
 * getView then inflates a progress layout for type 1 and a theme row for type 0. Each theme row
 * keeps a ViewHolder that binds the Theme, formats its date, unread state and avatar, and
 * highlights the search word in the title. setThemes, setSearchWord and the footer toggles each
 * store their state and then call notifyDataSetChanged to redraw.
 */
package ru.rennezo.beat24.themes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.NavigationDrawerFragment;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.databinding.ThemesBinder;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.objects.Theme;
import ru.rennezo.beat24.utils.FontManager;

public class ThemesListCursorAdapter extends BaseAdapter {
    /**
     * Day.month only; this one static formatter is shared by every ViewHolder.
     */
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM");
    private final OnThemeClickListener onThemeClickListener;

    private List<Theme> themes;

    private boolean showFooter = false;

    private String searchWord;


    public ThemesListCursorAdapter(OnThemeClickListener onThemeClickListener) {
        this.onThemeClickListener = onThemeClickListener;
    }

    @Override
    public int getCount() {
        // For example, 5 themes with the footer give 6 rows, with the footer at position 5. A null
        // list with the footer gives 1 row.
        return (themes != null ? themes.size() : 0) + (showFooter ? 1 : 0);
    }

    @Override
    public Theme getItem(int position) {
        // Positions at or past the list size, such as the footer, map to null.
        return position < themes.size() ? themes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not any id of the theme.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return showFooter ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With a count of 6 and the footer shown, only position 5 gets type 1.
        return showFooter && position == getCount() - 1 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            // A recycled view is reused only if its view_type tag matches. Otherwise a new one is
            // inflated, and the progress image's AnimationDrawable background is started once at
            // that point.
            if (convertView == null || (Integer) convertView.getTag(R.id.view_type) != 1) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar_m_footer, parent, false);
                View progressBarImage = convertView.findViewById(R.id.imageView);
                MainApplication.setLoaderSize(progressBarImage);
                AnimationDrawable frameAnimation = (AnimationDrawable) progressBarImage.getBackground();
                frameAnimation.start();

                convertView.setTag(R.id.view_type, 1);
            }

        } else if (viewType == 0) {
            // A fresh row carries two tags: the plain tag holds the ViewHolder, and the view_type
            // tag guards reuse across row types.
            if (convertView == null || (Integer) convertView.getTag(R.id.view_type) != 0) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_themes_listview_list_item, parent, false);
                ViewHolder viewHolder = new ViewHolder(convertView, onThemeClickListener);
                convertView.setTag(viewHolder);
                convertView.setTag(R.id.view_type, 0);

                FontManager.getInstance(convertView.getContext()).apply(convertView, FontManager.TYPEFACE.OPENSANS_LIGHT);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // Rebinds on every call, for recycled and new rows alike, using the current
            // searchWord.
            viewHolder.fill(getItem(position), searchWord);
        }

        return convertView;
    }


    public void showFooter() {
        showFooter = true;
        notifyDataSetChanged();
    }

    public void hideFooter() {
        showFooter = false;
        notifyDataSetChanged();
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
        notifyDataSetChanged();
    }

    public void setThemes(List<Theme> themes) {
        this.themes = themes;
        // New data always hides the footer until showFooter is called again.
        showFooter = false;
        notifyDataSetChanged();
    }

    public static class ViewHolder implements View.OnClickListener {

        public Theme theme;
        private final ThemesBinder binder;
        private final OnThemeClickListener onThemeClickListener;
        private final View rootView;
        private ImageLoader imageLoader;


        /**
         * Rejects a null row up front. The holder binds the row once, registers itself as the
         * row's click listener, and sets a font for each text field.
         */
        public ViewHolder(View rowView, OnThemeClickListener onThemeClickListener) {
            if (rowView == null) {
                throw new NullPointerException();
            }
            binder = ThemesBinder.bind(rowView);
            this.onThemeClickListener = onThemeClickListener;
            rootView = rowView;
            rootView.setOnClickListener(this);
            imageLoader = MainApplication.getImageLoader(rowView.getContext());

            FontManager.getInstance(rowView.getContext()).apply(binder.themeTitle, FontManager.TYPEFACE.ROBOTO_MEDIUM);
            FontManager.getInstance(rowView.getContext()).apply(binder.themeMessage, FontManager.TYPEFACE.ROBOTO_REGULAR);
            FontManager.getInstance(rowView.getContext()).apply(binder.themeTime, FontManager.TYPEFACE.ROBOTO_REGULAR);
            FontManager.getInstance(rowView.getContext()).apply(binder.themeIndicator, FontManager.TYPEFACE.ROBOTO_MEDIUM);
        }

        public void fill(Theme theme, String searchWord) {
            this.theme = theme;
            binder.setTheme(theme);
            binder.executePendingBindings();

            // dateUpdated is taken as seconds and multiplied by 1000L in long arithmetic. For
            // example, 86400 becomes 86 400 000 ms, one day after the epoch.
            binder.themeTime.setText(dateFormatter.format(new Date(theme.dateUpdated * 1000L)));

            // For null or empty text, the message view is not set.
            if (!TextUtils.isEmpty(theme.lastMessageText)) {
                binder.themeMessage.setHtmlFromString(theme.lastMessageText, true);
            }

            boolean hasUnread = theme.isHasUnread();
            // Bold text and the counter appear only when the count is above 0 and the unread flag
            // is set. For example, count 3 with the flag false gives normal weight and a hidden
            // indicator.
            if ((theme.unreadMessagesCount > 0) & hasUnread) {
                binder.themeMessage.setTypeface(Typeface.DEFAULT_BOLD);
                binder.themeTitle.setTypeface(Typeface.DEFAULT_BOLD);
                binder.themeIndicator.setVisibility(View.VISIBLE);
                binder.themeIndicator.setText(String.valueOf(theme.unreadMessagesCount));
            } else {
                binder.themeMessage.setTypeface(Typeface.DEFAULT);
                binder.themeTitle.setTypeface(Typeface.DEFAULT);
                binder.themeIndicator.setVisibility(View.GONE);
            }

            // Themes with a resolution are dimmed to half opacity.
            rootView.setAlpha(theme.resolution != null ? 0.5f : 1.0f);

            if (theme.avatar != null)
                imageLoader.displayImage(theme.avatar, binder.imageViewAvatar);
            else {
                // Without a theme avatar, the avatar string stored in the "profile" preferences is
                // converted by NavigationDrawerFragment.StringToBitMap and shown instead.
                SharedPreferences sPrefToken = rootView.getContext().getSharedPreferences("profile", Context.MODE_PRIVATE);
                binder.imageViewAvatar.setImageBitmap(NavigationDrawerFragment.StringToBitMap(sPrefToken.getString("avatar", "")));
            }
            // A null title becomes empty text so that the builder always gets a string.
            Editable spannable = new SpannableStringBuilder(theme.title == null ? "" : theme.title);
            // Highlight every occurrence of the search word in the title
            if (!TextUtils.isEmpty(searchWord) && !TextUtils.isEmpty(theme.title)) {
                String text = spannable.toString();
                // Matching is case-sensitive. Each search resumes after the end of the previous
                // match, so matches never overlap: in "aaaa", "aa" is highlighted at 0–2 and 2–4,
                // and the next search from 4 returns -1.
                int index = text.indexOf(searchWord);
                while (index != -1 && index < text.length()) {
                    // Each match gets two spans: a light-blue background and white text.
                    spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#7dd3f7")), index,
                            index + searchWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(Color.WHITE), index,
                            index + searchWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = text.indexOf(searchWord, index + searchWord.length());
                    EMP.d(this, "index: " + index);
                }
            }

            binder.themeTitle.setText(spannable);
        }

        @Override
        public void onClick(View v) {
            // Passes the holder itself, so the listener reads holder.theme, the theme last given
            // to fill.
            if (onThemeClickListener != null) {
                onThemeClickListener.onThemeClick(this);
            }
        }
    }

    /**
     * Callback for taps on a theme row, delivered through the row's ViewHolder.
     */
    public interface OnThemeClickListener {
        public void onThemeClick(ViewHolder viewHolder);
    }
}
