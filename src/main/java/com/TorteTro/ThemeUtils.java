/*
 * Wraps common theme and resource lookups for the screens. Color reads share readColor, which
 * fills a one-element TypedArray from the context's theme and always recycles it.
 */
package com.TorteTro;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colors and styles from the current theme.
 */
public final class ThemeUtils {
  private ThemeUtils() {}

  /**
   * The color the theme attribute holds, or 0 when the theme does not set it.
   */
  public static int resolveColor(Context context, int attr) {
    // 0 is fully transparent black, so callers can test for 0 to detect an unset color.
    return readColor(context, attr, 0);
  }

  /**
   * The resource id the theme attribute refers to, or 0 when the theme does not set it.
   */
  public static int resolveResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // Passing true follows references to the final value, so the id belongs to the last resource
    // in the chain.
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return 0;
    }
    return value.resourceId;
  }

  /**
   * A context that wears the given theme (for example the toolbar theme) over the context's own.
   */
  public static Context getThemedContext(Context context, int themeResId) {
    // Colors read through the returned context come from the given theme first and then from the
    // context's own theme.
    return new ContextThemeWrapper(context, themeResId);
  }

  /**
   * The theme's primary text color.
   */
  public static int getPrimaryColor(Context themedContext) {
    // Gives 0 when the theme sets no primary text color.
    return readColor(themedContext, android.R.attr.textColorPrimary, 0);
  }

  /**
   * The theme's secondary text color, or the fallback when the theme does not set one.
   */
  public static int getSecondaryColor(Context themedContext, int fallbackColor) {
    return readColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
  }

  /**
   * Whether grids may add columns to fit wide screens (R.bool.adaptive_columns).
   */
  public static boolean usesAdaptiveColumns(Context context) {
    // Read from resources, so the value can differ per configuration qualifier.
    return context.getResources().getBoolean(R.bool.adaptive_columns);
  }

  /**
   * The width, in pixels, that a grid's configured column count is meant for
   * (R.dimen.column_reference_width).
   */
  public static int getReferenceWidth(Context context) {
    // getDimensionPixelSize rounds the dimension to whole pixels for the current density.
    return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
  }

  private static int readColor(Context context, int attr, int fallbackColor) {
    // One attribute is requested, so the value is at index 0.
    TypedArray values = context.obtainStyledAttributes(new int[] {attr});
    try {
      return values.getColor(0, fallbackColor);
    } finally {
      // TypedArrays are pooled and must be recycled; finally also covers getColor throwing.
      values.recycle();
    }
  }
}
