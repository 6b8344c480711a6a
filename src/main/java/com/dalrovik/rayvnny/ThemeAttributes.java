package com.dalrovik.rayvnny;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and styles from the current theme, or from a theme built from a style. */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Falls back to black when the theme lacks the attribute. References are followed, so data
        // holds the final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
    }

    /** The resource id an attribute of the current theme points at, or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme getThemeStyle(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // force is true, so the style's values replace any the theme already has.
        theme.applyStyle(styleResId, true);
        return theme;
    }

    public static int getPrimaryColor(Resources.Theme theme) {
        TypedArray attributes = theme.obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
        int color = attributes.getColor(0, Color.BLACK);
        // The array is recycled once the colour is read.
        attributes.recycle();
        return color;
    }

    /** A grey that stands apart from the colour: light beside a dark one, dark beside a light one. */
    public static int getContrastColor(Resources.Theme theme, int color) {
        // The weights sum to 1, so luminance runs from 0 to 1. White gives 1.0 and the dark grey;
        // black gives 0 and the light grey. The theme is not read.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? 0xFF9E9E9E : 0xFF616161;
    }
}
