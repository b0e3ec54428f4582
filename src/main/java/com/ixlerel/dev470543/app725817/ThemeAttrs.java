package com.ixlerel.dev470543.app725817;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme, and colours from a style laid over it (such as the toolbar
 * theme).
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The colour a theme attribute names, or 0 when the theme does not set it.
     */
    public static int getColor(Context context, int attr) {
        // The array holds only this attribute, so it sits at index 0. Read it before recycle(),
        // which hands the array back for reuse.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * The resource id a theme attribute names, or 0 when the theme does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to another attribute is followed to its final value.
        // resourceId stays 0 when that value is a literal rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A context whose theme is the current one with the style laid over it.
     */
    public static Context obtainStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The primary text colour of a styled context from obtainStyle.
     */
    public static int getTextColor(Context styled) {
        return getColor(styled, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour faded by the styled theme's disabled alpha.
     */
    public static int getInactiveColor(Context styled, int activeColor) {
        TypedArray values = styled.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 is used when the styled theme sets no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only the alpha changes. For example, opaque white (alpha 255) at 0.5 gives round(127.5)
        // = 128 with the red, green and blue kept.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /**
     * Whether the theme asks grids to fit their column count to the list's width.
     */
    public static boolean useAdaptiveColumns(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{R.attr.adaptive_columns});
        boolean adaptive = values.getBoolean(0, false);
        values.recycle();
        return adaptive;
    }

    /**
     * The layout width the theme designs its grids for, in pixels; 0 when it sets none.
     */
    public static int getLayoutWidth(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{R.attr.grid_layout_width});
        // The dimension is converted to whole pixels for the current screen density.
        int width = values.getDimensionPixelSize(0, 0);
        values.recycle();
        return width;
    }
}
