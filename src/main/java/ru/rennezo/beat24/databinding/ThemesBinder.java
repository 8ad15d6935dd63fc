/*
 * Binds one themes list-item layout to a Theme object. The constructor maps the inflated view tree
 * into fields. setTheme and the Theme's change callbacks then set bits in mDirtyFlags and request
 * a rebind. executeBindings later takes and clears those bits and copies the theme's title and
 * last message text into two text views. The bits are 0x1 for the whole theme, 0x2 for title, 0x4
 * for last message text and 0x8 for a full refresh. The static inflate and bind methods create the
 * binder, and bind rejects views whose tag does not name this layout.
 */
package ru.rennezo.beat24.databinding;

import android.util.Log;

import com.android.databinding.library.baseAdapters.BR;

import ru.rennezo.beat24.R;

public class ThemesBinder extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Lists the views that have ids but no expressions, each with its slot in the array that
        // mapBindings fills; slots 0 to 2 hold the views with bindings, whose tags the constructor
        // clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.imageViewAvatar, 3);
        sViewsWithIds.put(R.id.linearLayout9, 4);
        sViewsWithIds.put(R.id.theme_indicator, 5);
        sViewsWithIds.put(R.id.theme_time, 6);
    }
    // views
    public final android.widget.RelativeLayout MainLayout;
    public final com.makeramen.roundedimageview.RoundedImageView imageViewAvatar;
    public final android.widget.LinearLayout linearLayout9;
    public final android.widget.TextView themeIndicator;
    public final org.sufficientlysecure.htmltextview.HtmlTextView themeMessage;
    public final android.widget.TextView themeTime;
    public final android.widget.TextView themeTitle;
    // variables
    private ru.rennezo.beat24.objects.Theme mTheme;

    /**
     * Starts with every bit set so the binder counts as pending until the constructor's
     * invalidateAll narrows the mask to 0x8.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ThemesBinder(android.view.View root) {
        // The last argument is the number of observed local fields, matching the single slot 0
        // that setTheme registers.
        super(null, root, 1);
        // Seven slots: the three bound views plus the four entries of sViewsWithIds.
        final Object[] bindings = mapBindings(null, root, 7, sIncludes, sViewsWithIds);
        this.MainLayout = (android.widget.RelativeLayout) bindings[0];
        this.MainLayout.setTag(null);
        this.imageViewAvatar = (com.makeramen.roundedimageview.RoundedImageView) bindings[3];
        this.linearLayout9 = (android.widget.LinearLayout) bindings[4];
        this.themeIndicator = (android.widget.TextView) bindings[5];
        this.themeMessage = (org.sufficientlysecure.htmltextview.HtmlTextView) bindings[2];
        this.themeMessage.setTag(null);
        this.themeTime = (android.widget.TextView) bindings[6];
        this.themeTitle = (android.widget.TextView) bindings[1];
        this.themeTitle.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the mask rather than adding to it; 0x8 falls inside both masks 0xd and
                // 0xb, so the next pass sets both text views even with no theme.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    private void log(String msg, long mDirtyFlags) {
        Log.d("BINDER", msg+":"+Long.toHexString(mDirtyFlags));
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case BR.theme :
                setTheme((ru.rennezo.beat24.objects.Theme) variable);
                return true;
        }
        return false;
    }

    public void setTheme(ru.rennezo.beat24.objects.Theme Theme) {
        // Puts the theme in observer slot 0, so its property changes reach onFieldChange with
        // localFieldId 0.
        updateRegistration(0, Theme);
        this.mTheme = Theme;
        synchronized(this) {
            // 0x1 is part of both masks tested in executeBindings, so a new theme refreshes the
            // title and the message.
            mDirtyFlags |= 0x1L;
        }
        super.requestRebind();
    }

    public ru.rennezo.beat24.objects.Theme getTheme() {
        return mTheme;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeTheme((ru.rennezo.beat24.objects.Theme) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTheme(ru.rennezo.beat24.objects.Theme Theme, int fieldId) {
        switch (fieldId) {
            // A change of every property of the theme is treated like a new theme.
            case BR._all: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
            case BR.lastMessageText: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
            case BR.title: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes the flags and clears them under the lock, so a change that arrives while views are
        // being set is kept for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String themeLastMessageText = null;
        java.lang.String themeTitle = null;
        ru.rennezo.beat24.objects.Theme theme = mTheme;

        if ((dirtyFlags & 0xfL) != 0) {


                // Example: if only the title changed, dirtyFlags is 0x2; 0x2 & 0xd is 0, so the
                // message is not read, while 0x2 & 0xb is 2, so the title is.
                if ((dirtyFlags & 0xdL) != 0 && theme != null) {
                    // read theme.lastMessageText
                    themeLastMessageText = theme.getLastMessageText();
                }
                if ((dirtyFlags & 0xbL) != 0 && theme != null) {
                    // read theme.title
                    themeTitle = theme.getTitle();
                }
        }
        // With a null theme the local stays null and the view's text is set to null.
        if ((dirtyFlags & 0xdL) != 0) {

            this.themeMessage.setText(themeLastMessageText);

        }
        if ((dirtyFlags & 0xbL) != 0) {

            this.themeTitle.setText(themeTitle);

        }
    }

    public static ThemesBinder inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {
        return android.databinding.DataBindingUtil.<ThemesBinder>inflate(inflater, ru.rennezo.beat24.R.layout.fragment_themes_listview_list_item, parent, attachToParent);
    }

    public static ThemesBinder inflate(android.view.LayoutInflater inflater) {
        // Inflates without a parent, so the view is not attached anywhere.
        return bind(inflater.inflate(ru.rennezo.beat24.R.layout.fragment_themes_listview_list_item, null, false));
    }

    public static ThemesBinder bind(android.view.View view) {
        // The layout root carries this tag once inflated; any other view throws here.
        if (!"layout/fragment_themes_listview_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ThemesBinder(view);
    }
    /* flag bit map
        flag 0 (0x1L): Theme
        flag 1 (0x2L): theme.title
        flag 2 (0x4L): theme.lastMessageText
        flag 3 (0x8L): null
        flag mapping end*/
}
