/*
 * Resolves theme attributes to colour values or resource ids, and builds a separate theme from a
 * style. Every lookup returns 0 when the attribute cannot be resolved. Passing true follows
 * references, so an attribute that points to a colour resource gives the final value.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public class ThemeUtils2 {

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme createTheme(Context context, int style) {
        Resources.Theme theme = context.getResources().newTheme();
        // With force set to true, the style's values replace any that the theme already holds.
        theme.applyStyle(style, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(android.R.attr.textColorPrimary, value, true) ? value.data : 0;
    }
}
