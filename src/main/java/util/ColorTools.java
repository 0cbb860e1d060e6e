package util;

import android.graphics.Color;

public class ColorTools {
    /** The colour with each channel lowered by the given fraction (0.2 is 20 % darker). */
    public static int darken(int color, double fraction) {
        double keep = 1 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
