/*
 * Shows two lists read from AppPreferences: the offers the user saved and the offers viewed
 * recently, each row giving the title and a short date and time from the stored timestamp. The
 * layout is a ScrollView that holds one vertical LinearLayout. render() empties and refills that
 * container from the preferences each time, so onCreate, onResume and every remove or clear action
 * all go through the same rebuild. Tapping a row's text passes its URL to MainActivity and closes
 * this screen. Only saved rows get their own remove button, while recent ones are cleared all
 * together.
 */
package com.lanvavia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class SavedOffersActivity extends Activity {
    private LinearLayout content;
    private AppPreferences preferences;
    /**
     * Read once in onCreate; render and offerRow take their colors from it, so a theme changed
     * elsewhere shows here only once the activity is created again.
     */
    private boolean dark;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new AppPreferences(this);
        dark = preferences.isDark(this);
        Ui.configure(this, dark);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.setBackgroundColor(dark ? Ui.DARK : Ui.LIGHT_SURFACE);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(0,0,0,Ui.dp(this,28));
        scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        // render() runs here once content exists, and the first onResume that follows builds the
        // lists a second time.
        setContentView(scroll); Ui.applySafeInsets(this, scroll); render();
    }

    /**
     * Rebuilding on each return means offers saved or removed while another screen was in front
     * appear without restarting this one.
     */
    @Override protected void onResume() { super.onResume(); if (content != null) render(); }

    private void render() {
        // removeAllViews comes first so that repeated calls replace the lists instead of appending
        // a second copy below the first.
        content.removeAllViews(); content.addView(Ui.title(this,"Mis ofertas",dark));
        content.addView(Ui.section(this,"Guardadas",dark));
        List<AppPreferences.SavedOffer> saved = preferences.savedOffers();
        if (saved.isEmpty()) content.addView(Ui.help(this,"No tienes ofertas guardadas.",dark));
        else for (AppPreferences.SavedOffer offer : saved) content.addView(offerRow(offer,true), Ui.rowParams(this));

        content.addView(Ui.section(this,"Vistas recientemente",dark));
        List<AppPreferences.SavedOffer> recent = preferences.recentOffers();
        if (recent.isEmpty()) content.addView(Ui.help(this,"No hay productos recientes.",dark));
        else {
            for (AppPreferences.SavedOffer offer : recent) content.addView(offerRow(offer,false), Ui.rowParams(this));
            // The clear button exists only when there are recent offers, so an empty section shows
            // just the help text.
            Button clear = Ui.command(this,"Borrar productos recientes");
            clear.setTextColor(Color.rgb(180,35,35));
            // The screen is rebuilt from the preferences after clearing, so the section shows
            // whatever recentOffers() now returns.
            clear.setOnClickListener(v -> { preferences.clearRecentOffers(); render(); });
            content.addView(clear, Ui.rowParams(this));
        }
    }

    private View offerRow(AppPreferences.SavedOffer offer, boolean removable) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this,14),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8));
        row.setBackgroundColor(dark ? Ui.DARK_SURFACE : Color.WHITE);
        TextView text = new TextView(this);
        // java.util.Date takes the timestamp as epoch milliseconds, and the result is formatted in
        // the device locale's short date and time style on a second line under the title.
        text.setText(offer.title + "\n" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(offer.timestamp)));
        text.setTextSize(14); text.setTextColor(dark ? Color.WHITE : Color.rgb(30,30,30)); text.setGravity(Gravity.CENTER_VERTICAL);
        text.setMinHeight(Ui.dp(this,52)); text.setContentDescription(offer.title + ". Abrir oferta"); text.setOnClickListener(v -> openOffer(offer.url));
        // A width of 0 with weight 1 lets the text take all the space left after the fixed-size
        // remove button.
        row.addView(text, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        if (removable) {
            Button remove = new Button(this); remove.setText("Quitar"); remove.setAllCaps(false);
            remove.setContentDescription("Quitar " + offer.title + " de guardados");
            // Removal is keyed by the offer URL, and the whole screen is rebuilt afterward so the
            // row disappears.
            remove.setOnClickListener(v -> { preferences.removeSavedOffer(offer.url); render(); });
            row.addView(remove,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,Ui.dp(this,48)));
        }
        return row;
    }

    /**
     * Hands the URL to MainActivity both as intent data and as the EXTRA_URL extra. finish()
     * drops this screen so Back does not return to it.
     */
    private void openOffer(String url) {
        Intent i = new Intent(this,MainActivity.class); i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url)); i.putExtra(AppConfig.EXTRA_URL, url); startActivity(i); finish();
    }
}
