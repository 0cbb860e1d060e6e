/*
 * Tints a menu item's icon with a colour resource.
 */
package util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuIcons {
    /** Tints the item's icon with the given colour resource. */
    public static void tint(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        // mutate() keeps the tint off other users of the same drawable; wrap() lets DrawableCompat
        // tint it.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResId));
        item.setIcon(icon);
    }
}
