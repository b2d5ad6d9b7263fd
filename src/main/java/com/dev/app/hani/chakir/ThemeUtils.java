/*
 * Reads colours and resources from the current theme and derives contrast and dimmed colours;
 * nothing keeps state.
 */
package com.dev.app.hani.chakir;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours of the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points to, or 0. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The background colour of a theme or theme overlay. */
    static int getThemeBackgroundColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorBackground});
        int color = values.getColor(0, Color.WHITE);
        // The TypedArray must be recycled once its value has been read.
        values.recycle();
        return color;
    }

    /** Black or white, whichever reads better on the colour. */
    static int getContrastColor(int color) {
        // Relative luminance runs from 0 to 1: white (1.0) gets black, and pure red (about 0.21)
        // gets white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour halfway to the theme colour, for controls that are off. */
    static int getSecondaryColor(int themeColor, int activeColor) {
        // Ratio 0.5 takes each channel halfway, so black against a white theme gives a mid grey.
        return ColorUtils.blendARGB(activeColor, themeColor, 0.5f);
    }

    /** The colour a theme attribute gives, or -1. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        // A nonzero resourceId means the attribute points to a colour resource; otherwise the
        // colour is the inline data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
