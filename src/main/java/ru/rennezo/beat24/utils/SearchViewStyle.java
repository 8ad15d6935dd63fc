/*
 * Restyles a framework SearchView in place. It turns off iconified mode and the submit button, and
 * sets a hint and a background. It then reaches the widget's internal children through framework
 * resource ids to clear the plate background, recolour the query text and hint, and swap and
 * re-lay-out the magnifier icon. Each child lookup is null-checked, so a missing child is skipped
 * instead of causing a failure.
 */
package ru.rennezo.beat24.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import ru.rennezo.beat24.R;

public class SearchViewStyle {
    public static void styleSearchView(SearchView searchView, Context mContext) {

        searchView.setSubmitButtonEnabled(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Поиск");
        searchView.requestFocusFromTouch();

        searchView.setBackgroundResource(R.drawable.search_view_style);

        // A fully qualified "android:id/..." name lets getIdentifier resolve framework ids that
        // have no public constant; it returns 0 when the name is not found.
        int searchPlateId = mContext.getResources().getIdentifier("android:id/search_plate", null, null);
        int searchTextId  = mContext.getResources().getIdentifier("android:id/search_src_text", null, null);
        int searchMagId = mContext.getResources().getIdentifier("android:id/search_mag_icon", null, null);
        int searchCloseId = mContext.getResources().getIdentifier("android:id/search_close_btn", null, null);

        View v = searchView.findViewById(searchPlateId);
        if (v != null) {
            // A transparent plate lets the search_view_style background set above show through.
            v.setBackgroundColor(Color.TRANSPARENT);
        }

        TextView textView = (TextView) searchView.findViewById(searchTextId);
        if (textView != null) {
            int textColor = mContext.getResources().getColor(R.color.l_text_color);
            textView.setTextColor(textColor);
            textView.setHintTextColor(textColor);
        }
        ImageView searchMagImage = (ImageView) searchView
                .findViewById(searchMagId);
        if (searchMagImage != null) {
            // The new params force the left margin to 0 and the height to MATCH_PARENT but keep
            // the old top, right and bottom margins; the cast requires the icon's parent to be a
            // LinearLayout.
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams old_linearLayoutParams = (LinearLayout.LayoutParams) searchMagImage
                    .getLayoutParams();
            linearLayoutParams.setMargins(0, old_linearLayoutParams.topMargin, old_linearLayoutParams.rightMargin,
                    old_linearLayoutParams.bottomMargin);
            searchMagImage.setLayoutParams(linearLayoutParams);
            searchMagImage.setImageResource(R.drawable.ic_search);
        }

        searchView.findViewById(searchCloseId);
    }
}
