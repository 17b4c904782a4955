/*
 * Builds the settings screen in code as one scrolling column of sections. Each control reads its
 * current value from AppPreferences and writes changes straight back from its listener, with no
 * separate save step. Hour settings are edited in dialogs whose input is parsed, clamped to 0–23
 * and then written onto the button that opened the dialog. Choosing a different theme recreates
 * the activity so that Ui.configure and the views pick up the new colors. Clearing data calls the
 * preference, LocalAnalytics and AlertScheduler clear or cancel methods and wipes WebView storage
 * and cookies before recreating. The alerts screen is started for a result, and a URL it returns
 * is forwarded to MainActivity.
 */
package com.lanvavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import java.util.Locale;

public class SettingsActivity extends Activity {
    /**
     * Request code that onActivityResult matches to pick out the result coming back from the
     * alerts screen.
     */
    private static final int ALERTS_REQUEST = 802;
    /**
     * dark is read once in onCreate, and every view built in createContent takes its colors from
     * it.
     */
    private AppPreferences preferences; private boolean dark;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new AppPreferences(this); dark = preferences.isDark(this);
        Ui.configure(this, dark);
        View root = createContent(); setContentView(root); Ui.applySafeInsets(this, root);
    }

    private View createContent() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setBackgroundColor(dark ? Ui.DARK : Ui.LIGHT_SURFACE);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(0,0,0,Ui.dp(this, 28));
        scroll.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(Ui.title(this,"Ajustes",dark));
        root.addView(Ui.section(this,"Comunidad",dark));
        Button telegram = Ui.command(this,"Canal de ofertas en Telegram");
        telegram.setContentDescription("Abrir el canal de ofertas LanvaVia en Telegram");
        telegram.setOnClickListener(v -> openTelegram());
        root.addView(telegram, Ui.rowParams(this));

        root.addView(Ui.section(this,"Notificaciones",dark));
        Button alerts = Ui.command(this,"Mis alertas y preferencias");
        // Started for a result so that onActivityResult can receive a history URL picked on that
        // screen.
        alerts.setOnClickListener(v -> startActivityForResult(new Intent(this, AlertsActivity.class), ALERTS_REQUEST));
        root.addView(alerts, Ui.rowParams(this));
        Switch quiet = createSwitch("Horas de silencio","No mostrar avisos entre las horas configuradas",preferences.quietEnabled());
        // Each toggle is stored immediately through the listener.
        quiet.setOnCheckedChangeListener((w,on)->preferences.setQuietEnabled(on)); root.addView(quiet, Ui.rowParams(this));
        // The label is built once from the stored hours; editQuietHours receives this button so it
        // can rewrite the text after saving.
        Button silent = Ui.command(this,"Horario: " + formatHour(preferences.quietStart()) + " - " + formatHour(preferences.quietEnd()));
        silent.setOnClickListener(v->editQuietHours(silent)); root.addView(silent, Ui.rowParams(this));
        Button summary = Ui.command(this,"Hora del resumen: " + formatHour(preferences.dailyHour()));
        summary.setOnClickListener(v->editDailyHour(summary)); root.addView(summary, Ui.rowParams(this));

        root.addView(Ui.section(this,"Navegación",dark));
        Button saved = Ui.command(this,"Ofertas guardadas y vistas recientemente");
        saved.setOnClickListener(v -> startActivity(new Intent(this, SavedOffersActivity.class)));
        root.addView(saved, Ui.rowParams(this));
        Switch outside = createSwitch("Abrir tiendas fuera de la app","Usa el navegador o la aplicación de la tienda",preferences.externalLinksOutside());
        outside.setOnCheckedChangeListener((w,on)->preferences.setExternalLinksOutside(on)); root.addView(outside, Ui.rowParams(this));

        root.addView(Ui.section(this,"Apariencia",dark));
        Spinner theme = new Spinner(this);
        theme.setAdapter(Ui.spinnerAdapter(this,new String[]{"Seguir el sistema","Modo claro","Modo oscuro"},dark));
        // Maps the stored value to a spinner position: light is 1, dark is 2, and anything else,
        // including system or an unknown string, is 0. onItemSelected uses the reverse mapping.
        String value = preferences.theme(); theme.setSelection("light".equals(value)?1:("dark".equals(value)?2:0));
        // The first onItemSelected comes from the programmatic setSelection, not the user. That
        // call only stores the value and sets the flag. A recreated screen gets one more callback
        // when its spinner state is restored, so only a theme that differs from the one this screen
        // was built with recreates; otherwise each new screen would recreate again, without end.
        // The one-element array lets the anonymous listener change the flag.
        final boolean[] ready = {false};
        theme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The choice is stored on every callback, including the first programmatic one, so
                // an unknown stored string is written back as system at that point.
                preferences.setTheme(position==1?"light":(position==2?"dark":"system"));
                if (ready[0] && !preferences.theme().equals(value)) recreate(); ready[0]=true;
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        }); root.addView(theme, Ui.rowParams(this));

        root.addView(Ui.section(this,"Privacidad y transparencia",dark));
        Switch analytics = createSwitch("Analítica local","Guarda contadores anónimos solo en este móvil; no se envían a servidores",preferences.analyticsConsent());
        analytics.setOnCheckedChangeListener((w,on)->preferences.setAnalyticsConsent(on)); root.addView(analytics, Ui.rowParams(this));
        // The dialog shows the bundled notice text; the neutral button opens AppConfig.PRIVACY_URL
        // in whichever app handles a view intent for it.
        Button privacy = Ui.command(this,"Política de privacidad"); privacy.setOnClickListener(v-> new AlertDialog.Builder(this)
            .setTitle("Política de privacidad de la app").setMessage(AppConfig.PRIVACY_NOTICE)
            .setPositiveButton("Entendido",null)
            .setNeutralButton("Ver política web",(d,w)->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(AppConfig.PRIVACY_URL)))).show());
        root.addView(privacy, Ui.rowParams(this));
        Button disclosures = Ui.command(this,"Imágenes y enlaces afiliados");
        disclosures.setOnClickListener(v->new AlertDialog.Builder(this).setTitle(AppConfig.CONTENT_RIGHTS_TITLE)
            .setMessage(AppConfig.CONTENT_RIGHTS_NOTICE)
            .setPositiveButton("Entendido",null).show());
        root.addView(disclosures, Ui.rowParams(this));
        // Red text sets the destructive action apart; nothing is deleted until confirmClear's
        // dialog is confirmed.
        Button clear = Ui.command(this,"Borrar datos locales e historial"); clear.setTextColor(Color.rgb(180,35,35));
        clear.setOnClickListener(v->confirmClear()); root.addView(clear, Ui.rowParams(this));
        root.addView(Ui.help(this,"LanvaVia " + AppConfig.VERSION_NAME + "\nLas palabras clave y el historial de alertas se guardan solo en este dispositivo. La navegación web se rige por la política de privacidad de LanvaVia.",dark));
        return scroll;
    }

    /**
     * A history entry picked on the alerts screen comes back as its URL and opens in the main screen.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data can be null when the alerts screen finishes without a result intent, for example on
        // Back, so the extra is read only when an intent is present.
        String url = data == null ? null : data.getStringExtra(AppConfig.EXTRA_URL);
        // Other request codes, cancelled results and a missing URL are all ignored.
        if (requestCode == ALERTS_REQUEST && resultCode == RESULT_OK && url != null) {
            // Unlike SavedOffersActivity, this passes the URL only as an extra, with no action or
            // data, and this screen stays on the back stack.
            startActivity(new Intent(this, MainActivity.class).putExtra(AppConfig.EXTRA_URL, url));
        }
    }

    private Switch createSwitch(String title, String subtitle, boolean checked) {
        // Title and subtitle share the switch text on two lines, in one color and size.
        Switch w=new Switch(this); w.setText(title + "\n" + subtitle); w.setTextSize(15); w.setTextColor(dark ? Color.WHITE : Color.rgb(30,30,30));
        w.setChecked(checked); w.setPadding(Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10)); w.setMinHeight(Ui.dp(this,58));
        return w;
    }

    private void editQuietHours(Button button) {
        // Two number fields side by side, start on the left and end on the right, each taking half
        // the width.
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(Ui.dp(this,22),0,Ui.dp(this,22),0);
        EditText start=hourInput(preferences.quietStart()); EditText end=hourInput(preferences.quietEnd());
        row.addView(start,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); row.addView(end,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        // On save, each field falls back to its stored hour if it does not parse. Start and end
        // are stored as given, so start 22 and end 7 shows as 22:00 - 07:00.
        new AlertDialog.Builder(this).setTitle("Horas de silencio (0-23)").setView(row).setPositiveButton("Guardar",(d,w)->{ preferences.setQuietStart(parseHour(start,preferences.quietStart())); preferences.setQuietEnd(parseHour(end,preferences.quietEnd())); button.setText("Horario: " + formatHour(preferences.quietStart()) + " - " + formatHour(preferences.quietEnd())); }).setNegativeButton("Cancelar",null).show();
    }

    private void editDailyHour(Button button) {
        EditText input=hourInput(preferences.dailyHour()); input.setPadding(Ui.dp(this,22),0,Ui.dp(this,22),0);
        // Same flow as the quiet hours: parse or keep the stored value, store it, then rewrite the
        // button label.
        new AlertDialog.Builder(this).setTitle("Hora del resumen (0-23)").setView(input).setPositiveButton("Guardar",(d,w)->{ preferences.setDailyHour(parseHour(input,preferences.dailyHour())); button.setText("Hora del resumen: "+formatHour(preferences.dailyHour())); }).setNegativeButton("Cancelar",null).show();
    }

    /**
     * The number input type offers digits only, and select-all on focus lets the first key press
     * replace the old value.
     */
    private EditText hourInput(int value){ EditText e=new EditText(this); e.setText(String.valueOf(value)); e.setHint("Hora"); e.setInputType(InputType.TYPE_CLASS_NUMBER); e.setSelectAllOnFocus(true); return e; }
    /**
     * Out-of-range numbers are clamped, not rejected: 30 becomes 23 and -5 becomes 0. Empty text
     * or a value beyond int range throws and returns the fallback.
     */
    private int parseHour(EditText input,int fallback){ try { int h=Integer.parseInt(input.getText().toString()); return Math.max(0,Math.min(23,h)); } catch(NumberFormatException e){ return fallback; } }
    /**
     * Locale.US keeps ASCII digits whatever the device locale is; 7 is rendered as 07:00.
     */
    private String formatHour(int h){ return String.format(Locale.US, "%02d:00", h); }

    private void confirmClear() {
        new AlertDialog.Builder(this).setTitle("Borrar datos locales")
            .setMessage("Se eliminarán alertas, ofertas guardadas, historial, preferencias, contadores locales, cookies y la sesión web de LanvaVia.")
            .setPositiveButton("Borrar", (d,w)-> { preferences.clearLocalData(); LocalAnalytics.clear(this); AlertScheduler.cancel(this);
                WebStorage.getInstance().deleteAllData();
                // Cookie removal is asynchronous, so the flush and the toast run in its callback,
                // which may arrive after recreate() below has rebuilt the screen.
                CookieManager.getInstance().removeAllCookies(value -> {
                    CookieManager.getInstance().flush();
                    Toast.makeText(this,"Datos locales y sesión web borrados",Toast.LENGTH_SHORT).show();
                });
                // Recreating rebuilds every control from the cleared preferences, so the switches
                // and hour labels show whatever values the preferences now return.
                recreate(); })
            .setNegativeButton("Cancelar", null).show();
    }

    private void openTelegram() {
        // The analytics event is recorded only after startActivity returns normally. When no app
        // can handle the link, ActivityNotFoundException skips the recording and shows a toast
        // instead.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.TELEGRAM_URL))); LocalAnalytics.record(this,"telegram_open_settings"); }
        catch (ActivityNotFoundException e) { Toast.makeText(this,"No se puede abrir Telegram",Toast.LENGTH_SHORT).show(); }
    }
}
