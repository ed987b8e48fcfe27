package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

/**
 * Identifies a screen by its place in the dashboard's list (R.array.activity_000_classes).
 */
public class ThemeUtils {

    /** The calling screen's index in the dashboard's list, -1 when it is not listed. */
    public static int getThemeId(Context context) {
        // Matches the full class name only, so a subclass of a listed screen is not found.
        return getComponentIndex(context, context.getClass().getName());
    }

    public static int getComponentIndex(Context context, String className) {
        // Returns the first match, or -1 when the name is not in the list.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /** The title of the screen at that index, the app's name when there is none. */
    public static String getShareName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getString(R.string.app_name);
        }
        String simpleName = classes[index].substring(classes[index].lastIndexOf('.') + 1);
        // Looks up "<SimpleName>_activity_title", so a class ending in ".FeedActivity" needs the
        // string FeedActivity_activity_title.
        int titleId = context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
        return titleId != 0 ? context.getString(titleId) : context.getString(R.string.app_name);
    }

    public static Intent buildIntent(Context context, Class<?> cls) {
        // Clear-top plus single-top returns to an existing instance instead of stacking a new one
        // on top.
        return new Intent(context, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
