/*
 * Reads colours and resource ids from theme attributes, each with a fallback when the attribute is
 * unset.
 */
package com.mivorio.dev614087.app1011267;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and styles from themes. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, 0 when it has none. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute pointing at another attribute is followed to its
        // final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int resolveColorAttr(Context context, int attr) {
        // An unset colour attribute comes back fully transparent.
        return getColor(context.getTheme(), attr, Color.TRANSPARENT);
    }

    /** A theme made of the given style only. */
    static Resources.Theme getThemeStyle(Context context, int style) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(style, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    static int getSecondaryColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * Reads the one attribute into a one-element TypedArray and recycles it at once, as TypedArray
     * requires; an unset attribute gives defaultColor.
     */
    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
