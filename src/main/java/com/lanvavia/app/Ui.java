/*
 * Helpers the activities use to build their views in code with one shared look: color constants,
 * system bar styling, edge-to-edge insets, and factories for titles, section headers, help text,
 * command buttons, spinner adapters and row layout params. Callers pass in the dark flag they read
 * once, and each helper picks light or dark colors from it. Sizes are given in dp and converted to
 * pixels through dp().
 */
package com.lanvavia.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    static final int LIGHT=Color.WHITE, ORANGE=Color.rgb(255,106,0);
    static final int TELEGRAM_BLUE=Color.rgb(34,158,217), STORE_RED=Color.rgb(229,62,40);
    /**
     * DARK is the page and bar background in dark mode and DARK_SURFACE the color of rows and
     * dropdown items on it; LIGHT_SURFACE is the light page background, while LIGHT colors the
     * bars.
     */
    static final int DARK=Color.rgb(27,27,29), DARK_SURFACE=Color.rgb(43,43,46);
    static final int LIGHT_SURFACE=Color.rgb(247,247,248);
    private Ui() {}

    static void configure(Activity activity, boolean dark) {
        Window window=activity.getWindow();
        int background = dark ? DARK : LIGHT;
        window.setStatusBarColor(background);
        window.setNavigationBarColor(background);
        // The light flags make the system draw dark icons on the white bars, while in dark mode
        // flags is 0 and the icons stay light. The status bar flag needs API 23 and the navigation
        // bar flag API 26, hence the nested checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !dark)
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            // This replaces any visibility flags already set on the decor view instead of adding
            // to them.
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    static void applySafeInsets(Activity activity, View root) {
        // Below API 35 the window keeps fitting the system windows, and the root gets no inset
        // padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
        activity.getWindow().setDecorFitsSystemWindows(false);
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Pads the root by the system bar insets so content is not drawn under the bars
                // once the window draws edge to edge. Any padding the root had before is replaced.
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return insets;
            }
        }); root.requestApplyInsets();
    }

    static TextView title(Activity a, String text, boolean dark) {
        TextView v=new TextView(a); v.setText(text); v.setTextSize(24); v.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        v.setTextColor(dark ? Color.WHITE : Color.rgb(25,25,25)); v.setPadding(dp(a,20),dp(a,20),dp(a,20),dp(a,12));
        // Marks the title as a heading for accessibility services on API 28 and above, where the
        // method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) v.setAccessibilityHeading(true); return v;
    }

    static TextView section(Activity a, String text, boolean dark) {
        TextView v=new TextView(a); v.setText(text); v.setTextSize(13); v.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        // Section headers use the same orange in both themes, so the dark flag does not affect
        // them.
        v.setTextColor(ORANGE); v.setAllCaps(true); v.setPadding(dp(a,20),dp(a,22),dp(a,20),dp(a,6));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) v.setAccessibilityHeading(true); return v;
    }

    static TextView help(Activity a, String text, boolean dark) {
        TextView v=new TextView(a); v.setText(text); v.setTextSize(14);
        v.setTextColor(dark ? Color.rgb(190,190,195) : Color.rgb(85,85,90));
        v.setPadding(dp(a,20),dp(a,4),dp(a,20),dp(a,12)); return v;
    }

    static Button command(Activity a, String text) {
        Button b=new Button(a); b.setText(text); b.setAllCaps(false); b.setTextSize(15);
        b.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); b.setPadding(dp(a,18),0,dp(a,18),0);
        b.setMinHeight(dp(a,48)); return b;
    }

    static ArrayAdapter<String> spinnerAdapter(final Activity a, String[] values, final boolean dark) {
        // The dropdown item layout serves both the closed and the open view. style() recolors
        // every view the base adapter returns, including recycled ones, so each item matches the
        // theme.
        return new ArrayAdapter<String>(a, android.R.layout.simple_spinner_dropdown_item, values) {
            @Override public View getView(int position,View convertView,ViewGroup parent){ return style(super.getView(position,convertView,parent)); }
            @Override public View getDropDownView(int position,View convertView,ViewGroup parent){ return style(super.getDropDownView(position,convertView,parent)); }
            private View style(View v){ if(v instanceof TextView){ TextView t=(TextView)v; t.setTextColor(dark?Color.WHITE:Color.rgb(30,30,30)); t.setBackgroundColor(dark?DARK_SURFACE:Color.WHITE); t.setPadding(dp(a,16),dp(a,10),dp(a,16),dp(a,10)); t.setMinHeight(dp(a,48)); } return v; }
        };
    }

    /**
     * Full width with 12 dp side margins and 4 dp vertical margins; a new object is made on each
     * call, so no two views share their params.
     */
    static LinearLayout.LayoutParams rowParams(Activity a){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(dp(a,12),dp(a,4),dp(a,12),dp(a,4)); return p; }
    /**
     * Rounds dp times the screen density: 48 dp at density 2.75 gives 132 px, and 14 dp at 1.5
     * gives 21 px.
     */
    static int dp(Activity a,int v){ return Math.round(v*a.getResources().getDisplayMetrics().density); }
}
