/*
 * Converts a length in density-independent pixels to pixels, rounded, using the display density.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;

/**
 * Screen unit conversions.
 */
public class UiUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
