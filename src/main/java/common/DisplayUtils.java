/*
 * Converts dp to whole pixels by screen density: 10 dp at density 1.5 gives 15.
 */
package common;

import android.content.Context;

public class DisplayUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
