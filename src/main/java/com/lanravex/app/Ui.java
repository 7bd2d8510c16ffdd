/*
 * Static helpers that build styled views in code and share one color palette; dp turns
 * density-independent sizes into pixels for the padding and corner radii the other helpers set.
 */
package com.lanravex.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** ألوان الشاشات وأدوات بناء الـ views بالكود. */
final class Ui {
  /**
   * The colors are ARGB, with full alpha in the top byte.
   */
  static final int BRAND = 0xFF1E5BB8;
  static final int INK = 0xFF1C2330;
  static final int MUTED = 0xFF6B7280;
  static final int SOFT = 0xFFEEF2F7;
  static final int GREY = 0xFFB0B7C3;
  static final int GREEN = 0xFF1F9D55;
  static final int AMBER = 0xFFE0A100;
  static final int RED = 0xFFD93025;

  private Ui() {
  }

  static int dp(Context ctx, int v) {
    // Rounds the scaled value, e.g. 10 dp at density 2.0 gives 20 px.
    return Math.round(v * ctx.getResources().getDisplayMetrics().density);
  }

  static TextView text(Context ctx, String s, int sizeSp, int color, boolean bold) {
    TextView t = new TextView(ctx);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    t.setTextColor(color);
    if (bold) {
      t.setTypeface(Typeface.DEFAULT_BOLD);
    }
    return t;
  }

  static Button button(Context ctx, String s, int background, int textColor) {
    Button b = new Button(ctx);
    b.setText(s);
    b.setAllCaps(false);
    b.setTextColor(textColor);
    // A drawn background with 10 dp corners replaces the default button look.
    b.setBackground(rounded(ctx, background, 10));
    return b;
  }

  static Drawable rounded(Context ctx, int color, int radiusDp) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(dp(ctx, radiusDp));
    return d;
  }

  static TextView header(Context ctx, String title) {
    TextView t = text(ctx, title, 20, Color.WHITE, true);
    t.setBackgroundColor(BRAND);
    t.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    int p = dp(ctx, 18);
    // The padding is 18 dp at the sides and 16 dp above and below.
    t.setPadding(p, dp(ctx, 16), p, dp(ctx, 16));
    return t;
  }

  static View line(Context ctx) {
    View v = new View(ctx);
    // Only the color is set here, so the size of the divider comes from how it is laid out.
    v.setBackgroundColor(0xFFE3E7ED);
    return v;
  }
}
