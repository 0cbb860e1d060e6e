package common;

import android.graphics.Color;

public class ColorHelper {
    /**
     * Returns the colour for text and icons drawn on the given background colour string: white on a
     * dark background, else a dark grey.
     */
    public static int getForegroundColor(String backgroundColor) {
        int color = Color.parseColor(backgroundColor);
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.DKGRAY;
    }
}
