/*
 * Resolves attributes against a context's theme: obtainTheme wraps a context with a theme, and the
 * colour helpers read text colours from it through a one-attribute TypedArray. They fall back to a
 * given default when the theme lacks the attribute.
 */
package com.lantavel.postmalonebestsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme.
 */
final class ThemeAttributes {
    private ThemeAttributes() {
    }

    static int getColor(Context context, int attr) {
        // Unset attributes give 0, which is fully transparent black.
        return getColor(context, attr, 0);
    }

    /**
     * The style a reference attribute names, or 0 when the theme does not set it.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false so a reference stays unresolved and data holds the style's resource
        // id rather than its contents.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Context obtainTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    static int getSecondaryColor(Context themed, int primaryColor) {
        // Falls back to the primary colour, so under a theme without a secondary colour, secondary
        // text looks like primary text.
        return getColor(themed, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, defaultColor);
        // TypedArrays are pooled, so it is recycled as soon as the colour is read.
        a.recycle();
        return color;
    }
}
