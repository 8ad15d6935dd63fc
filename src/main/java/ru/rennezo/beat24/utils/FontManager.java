/*
 * Applies bundled asset fonts to a view tree: apply walks ViewGroups recursively and sets the
 * chosen typeface on every TextView it reaches, ignoring other views. Typefaces are loaded from
 * assets on first request and cached in per-instance fields, so each font is read once per
 * FontManager. getInstance checks the application type and hands back the instance MainApplication
 * provides.
 */
package ru.rennezo.beat24.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.rennezo.beat24.MainApplication;

public class FontManager {

    public static enum TYPEFACE {
        ROBOTO_REGULAR, ROBOTO_MEDIUM, OPENSANS_LIGHT;

        /**
         * Gives the asset file name for each constant; all three constants have a case, so none of
         * them yields null.
         */
        String path() {
            String path = null;
            switch (this) {
                case ROBOTO_REGULAR:
                    path = "RobotoRegular.ttf";
                    break;
                case ROBOTO_MEDIUM:
                    path = "RobotoMedium.ttf";
                    break;
                case OPENSANS_LIGHT:
                    path = "OpenSansLight.ttf";
                    break;
            }
            return path;
        }
    }

    private AssetManager assetManager;

    private Typeface robotoRegular;
    private Typeface robotoMedium;
    private Typeface openSansLight;

    public FontManager(Context context) {
        assetManager = context.getAssets();
    }

    public static FontManager getInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("Context must not be null");
        }
        final Application app = (Application) context.getApplicationContext();
        if (!(app instanceof MainApplication)) {
            throw new RuntimeException("Application must be instance of " + MainApplication.class.getSimpleName());
        }
        return MainApplication.getFontManager(context);
    }

    public void apply(View view, final TYPEFACE type) {
        // A ViewGroup itself gets no typeface; only its descendant TextViews, such as an EditText
        // inside a layout, are changed.
        if (view instanceof ViewGroup) {

            final ViewGroup group = (ViewGroup) view;
            final int childNum = group.getChildCount();

            for (int i = 0; i < childNum; i++) {
                apply(group.getChildAt(i), type);
            }

        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(getTypeFace(type));
        }
    }

    private Typeface getTypeFace(TYPEFACE type) {
        Typeface typeFace = null;
        // Each case fills its own cache field on first use and then reuses it, so the three fonts
        // are loaded independently.
        switch (type) {
            case OPENSANS_LIGHT:
                openSansLight = createTypeFaceIfNeed(openSansLight, TYPEFACE.OPENSANS_LIGHT);
                typeFace = openSansLight;
                break;
            case ROBOTO_MEDIUM:
                robotoMedium = createTypeFaceIfNeed(robotoMedium, TYPEFACE.ROBOTO_MEDIUM);
                typeFace = robotoMedium;
                break;
            case ROBOTO_REGULAR:
                robotoRegular = createTypeFaceIfNeed(robotoRegular, TYPEFACE.ROBOTO_REGULAR);
                typeFace = robotoRegular;
                break;
        }
        return typeFace;
    }

    private Typeface createTypeFaceIfNeed(Typeface typeface, final TYPEFACE type) {
        // Only a null cached value triggers loading; a non-null one is returned unchanged.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assetManager, type.path());
        }
        return typeface;
    }
}
