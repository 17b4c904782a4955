/*
 * Builds the alert settings screen in code. It holds switches for product and coupon alerts, a
 * product mode, keyword rules, a frequency choice, a manual check, a test notification and a
 * history list. Each control writes to AppPreferences as soon as it changes. Turning something on,
 * or changing the product mode, rebuilds alert baselines on a background thread and then updates
 * the job. Turning something off updates the job and restarts the foreground poller right away.
 * The poller runs only while the screen is resumed, and tapping a history entry returns its url to
 * the calling activity.
 */
package com.lanvavia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertsActivity extends Activity {
    /**
     * The same code is checked in onRequestPermissionsResult to recognise the answer.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 804;

    private AppPreferences preferences;
    private LinearLayout rulesContainer;
    private LinearLayout historyContainer;
    /**
     * Read once in onCreate; every color choice below is made from this value.
     */
    private boolean dark;
    /**
     * Set in onResume and cleared in onPause; the baseline callback reads it on the UI thread
     * before it starts the poller.
     */
    private boolean resumed;
    /**
     * Kept as a field so that saving a rule in editRule can switch it on.
     */
    private Switch productsSwitch;
    /**
     * Started in onResume and stopped in onPause, so it runs only while the screen is in front.
     */
    private final ForegroundAlertPoller alertPoller = new ForegroundAlertPoller();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new AppPreferences(this);
        dark = preferences.isDark(this);
        Ui.configure(this, dark);
        View content = createContent();
        setContentView(content);
        Ui.applySafeInsets(this, content);
        // These run after createContent because the containers are created there; otherwise their
        // null guards return early.
        renderRules();
        renderHistory();
        // Brings the job in line with the stored preferences each time the screen is created.
        AlertScheduler.update(this);
        // savedInstanceState is null only on the first creation, so the suggested-keyword dialog
        // does not open again after a recreation.
        if (savedInstanceState == null) {
            String suggested = getIntent().getStringExtra(AppConfig.EXTRA_SUGGESTED_ALERT);
            // The minimum of two characters matches the check in the save dialog.
            if (suggested != null && suggested.trim().length() >= 2) editRule(null, suggested.trim());
        }
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        alertPoller.start(this);
    }

    @Override protected void onPause() {
        resumed = false;
        alertPoller.stop();
        super.onPause();
    }

    private View createContent() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(dark ? Ui.DARK : Ui.LIGHT_SURFACE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 0, 0, Ui.dp(this, 28));
        // ScrollView is a FrameLayout, so its child takes FrameLayout parameters.
        scroll.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        root.addView(Ui.title(this, "Mis alertas", dark));
        root.addView(Ui.help(this, "Recibe avisos de productos nuevos que coincidan con tus intereses. La primera comprobación crea una referencia y no envía ofertas antiguas.", dark));

        Button telegram = Ui.command(this, "Canal de ofertas en Telegram");
        telegram.setContentDescription("Abrir el canal de ofertas LanvaVia en Telegram");
        telegram.setOnClickListener(view -> openTelegram());
        root.addView(telegram, Ui.rowParams(this));

        productsSwitch = createSwitch("Avisos de productos", "Activa el seguimiento de ofertas nuevas", preferences.productsEnabled());
        productsSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Nothing is left to do when a saved rule already turned product alerts on.
            if (checked == preferences.productsEnabled()) return;
            // Turning on clears both the products and the realtime initialized flags before the
            // baseline run. Product-mode changes and saving a rule while products are off do the
            // same reset.
            preferences.setProductsEnabled(checked);
            if (checked) {
                preferences.setProductsInitialized(false);
                preferences.setRealtimeInitialized(false);
                explainAndRequestNotifications();
                initializeBaselinesAndSchedule();
            } else updateAlertSchedule();
        });
        root.addView(productsSwitch, Ui.rowParams(this));

        Switch coupons = createSwitch("Avisos de cupones", "Nuevos códigos o cambios relevantes en cupones", preferences.couponsEnabled());
        // No other code calls setChecked on this switch after its listener is set, so it needs no
        // equality check.
        coupons.setOnCheckedChangeListener((button, checked) -> {
            preferences.setCouponsEnabled(checked);
            if (checked) {
                preferences.setCouponsInitialized(false);
                explainAndRequestNotifications();
                initializeBaselinesAndSchedule();
            } else updateAlertSchedule();
        });
        root.addView(coupons, Ui.rowParams(this));

        root.addView(Ui.section(this, "Qué productos avisar", dark));
        Spinner productMode = createSpinner(new String[]{"Solo mis palabras clave", "Todos los productos nuevos"});
        // Index 1 stands for "all"; any other stored value, including an unknown one, shows index
        // 0.
        productMode.setSelection("all".equals(preferences.productMode()) ? 1 : 0);
        // The Spinner sends onItemSelected once for its initial selection. This flag lets that
        // first call store the mode without rebuilding baselines. It is a one-element array
        // because the anonymous listener cannot assign a captured local.
        final boolean[] productModeReady = new boolean[1];
        productMode.setOnItemSelectedListener(new SimpleSelection() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String newMode = position == 1 ? "all" : "keywords";
                String previous = preferences.productMode();
                // The mode is written even on the first callback. For example, a stored value "x"
                // shows index 0, and that first call then stores "keywords".
                preferences.setProductMode(newMode);
                // Baselines are rebuilt only when the user really changes the mode while product
                // alerts are on.
                if (productModeReady[0] && !newMode.equals(previous) && preferences.productsEnabled()) {
                    preferences.setProductsInitialized(false);
                    preferences.setRealtimeInitialized(false);
                    initializeBaselinesAndSchedule();
                }
                productModeReady[0] = true;
            }
        });
        root.addView(productMode, Ui.rowParams(this));

        root.addView(Ui.section(this, "Palabras clave", dark));
        rulesContainer = new LinearLayout(this);
        rulesContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(rulesContainer);
        Button add = Ui.command(this, "+  Crear alerta");
        add.setOnClickListener(view -> editRule(null));
        root.addView(add, Ui.rowParams(this));

        root.addView(Ui.section(this, "Frecuencia", dark));
        Spinner frequency = createSpinner(new String[]{"Avisos al detectar novedades", "Resumen diario"});
        frequency.setSelection("daily".equals(preferences.frequency()) ? 1 : 0);
        frequency.setOnItemSelectedListener(new SimpleSelection() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This also runs for the Spinner's initial callback and rewrites the same value;
                // any stored value other than "daily" becomes "immediate".
                preferences.setFrequency(position == 1 ? "daily" : "immediate");
            }
        });
        root.addView(frequency, Ui.rowParams(this));
        root.addView(Ui.help(this, "Mientras usas LanvaVia, las alertas se comprueban cada 15 segundos. Con la app cerrada, Android realiza comprobaciones periódicas aproximadamente cada 15 minutos, sin mantener una notificación permanente.", dark));
        // The status text is built once, when the screen is created.
        root.addView(Ui.help(this, alertStatusText(), dark));
        Button test = Ui.command(this, "Enviar notificación de prueba");
        test.setOnClickListener(view -> sendTestNotification());
        root.addView(test, Ui.rowParams(this));

        Button check = Ui.command(this, "Comprobar novedades ahora");
        check.setOnClickListener(view -> {
            // Disabled until the result comes back, so this button cannot start overlapping manual
            // runs.
            check.setEnabled(false);
            Toast.makeText(this, "Comprobando LanvaVia...", Toast.LENGTH_SHORT).show();
            new Thread(() -> {
                // Runs on a background thread with the application context; the result's
                // shouldRetry then picks both the toast text and its duration.
                AlertEngine.SyncResult result = AlertEngine.run(getApplicationContext());
                runOnUiThread(() -> {
                    check.setEnabled(true);
                    renderHistory();
                    Toast.makeText(this, result.shouldRetry()
                                    ? "No se pudo conectar; Android volverá a intentarlo"
                                    : "Comprobación completada",
                            result.shouldRetry() ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                });
            }, "LanvaVia-manual-check").start();
        });
        root.addView(check, Ui.rowParams(this));

        root.addView(Ui.section(this, "Historial", dark));
        historyContainer = new LinearLayout(this);
        historyContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(historyContainer);
        return scroll;
    }

    private Switch createSwitch(String titleText, String detail, boolean checked) {
        Switch button = new Switch(this);
        button.setText(titleText + "\n" + detail);
        button.setTextSize(15);
        button.setTextColor(dark ? Color.WHITE : Color.rgb(30, 30, 30));
        button.setChecked(checked);
        button.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        button.setMinHeight(Ui.dp(this, 58));
        return button;
    }

    private Spinner createSpinner(String[] values) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(Ui.spinnerAdapter(this, values, dark));
        spinner.setMinimumHeight(Ui.dp(this, 48));
        return spinner;
    }

    private void renderRules() {
        if (rulesContainer == null) return;
        rulesContainer.removeAllViews();
        List<AppPreferences.AlertRule> rules = preferences.alerts();
        if (rules.isEmpty()) {
            rulesContainer.addView(Ui.help(this, "Todavía no hay palabras clave. Por ejemplo: estación de energía, Xiaomi o robot aspirador.", dark));
            return;
        }
        for (AppPreferences.AlertRule rule : rules) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 6), Ui.dp(this, 5));
            row.setBackgroundColor(dark ? Ui.DARK_SURFACE : Color.WHITE);
            Switch toggle = new Switch(this);
            String mode = rule.exact ? "exacta" : "amplia";
            toggle.setText(rule.keyword + " · " + mode);
            toggle.setTextColor(dark ? Color.WHITE : Color.rgb(30, 30, 30));
            toggle.setChecked(rule.enabled);
            toggle.setOnCheckedChangeListener((button, checked) -> {
                // A copy is saved with the same id and only the enabled flag changed.
                preferences.saveAlert(new AppPreferences.AlertRule(rule.id, rule.keyword, rule.exact, checked, rule.categories));
                // Rebuilt so the row's Edit button holds the rule as now stored.
                renderRules();
                // Enabling a single rule runs the baseline step without clearing the initialized
                // flags, unlike the products switch.
                if (checked) initializeBaselinesAndSchedule();
                else updateAlertSchedule();
            });
            row.addView(toggle, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));
            Button edit = new Button(this);
            edit.setText("Editar");
            edit.setAllCaps(false);
            // Captures the rule object from this render, which is why the toggle renders the list
            // again.
            edit.setOnClickListener(view -> editRule(rule));
            row.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 48)));
            rulesContainer.addView(row, Ui.rowParams(this));
        }
    }

    private void editRule(AppPreferences.AlertRule rule) { editRule(rule, null); }

    private void editRule(AppPreferences.AlertRule rule, String deepLinkKeyword) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 22), Ui.dp(this, 8), Ui.dp(this, 22), 0);
        final EditText keyword = new EditText(this);
        keyword.setHint("Palabra o frase");
        keyword.setSingleLine(true);
        keyword.setInputType(InputType.TYPE_CLASS_TEXT);
        if (rule != null) keyword.setText(rule.keyword);
        else if (deepLinkKeyword != null) {
            // Text is cut to 120 characters, so a 150-character suggestion keeps its first 120.
            // The cursor is then placed at the end.
            keyword.setText(deepLinkKeyword.substring(0, Math.min(120, deepLinkKeyword.length())));
            keyword.setSelection(keyword.getText().length());
        }
        form.addView(keyword);
        final CheckBox exact = new CheckBox(this);
        exact.setText("Coincidencia exacta");
        // New rules start as broad matches.
        exact.setChecked(rule != null && rule.exact);
        form.addView(exact);
        final EditText categories = new EditText(this);
        categories.setHint("Categorías o términos relacionados (opcional)");
        categories.setSingleLine(true);
        // For a new rule, the categories field starts empty.
        if (rule != null) categories.setText(rule.categories);
        form.addView(categories);

        // The positive listener is null here and set in onShow. A builder listener would close the
        // dialog even when the check fails. A null neutral label hides the delete button for new
        // rules.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(rule == null ? "Crear alerta" : "Editar alerta")
                .setView(form)
                .setPositiveButton("Guardar", null)
                .setNegativeButton("Cancelar", null)
                .setNeutralButton(rule == null ? null : "Eliminar", (dialogInterface, which) -> {
                    // Only rule is non-null here, because the delete button exists only when
                    // editing.
                    preferences.deleteAlert(rule.id);
                    renderRules();
                })
                .create();
        // An input shorter than 2 characters after trimming shows an error and keeps the dialog
        // open.
        dialog.setOnShowListener(parent -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = keyword.getText().toString().trim();
            if (value.length() < 2) {
                keyword.setError("Escribe al menos 2 caracteres");
                return;
            }
            // A new rule gets a null id and starts enabled; an edited rule keeps its id and
            // enabled flag. Categories are saved as typed, without trimming.
            preferences.saveAlert(new AppPreferences.AlertRule(
                    rule == null ? null : rule.id,
                    value,
                    exact.isChecked(),
                    rule == null || rule.enabled,
                    categories.getText().toString()));
            // Saving any rule also turns product alerts on. When they were off, the baselines are
            // cleared as the products switch does, and the switch shows the change.
            if (!preferences.productsEnabled()) {
                preferences.setProductsInitialized(false);
                preferences.setRealtimeInitialized(false);
            }
            // The preference is set before setChecked, so the switch listener finds equal values
            // and returns without starting a second baseline run.
            preferences.setProductsEnabled(true);
            productsSwitch.setChecked(true);
            // The same event name is recorded for edits as well as new rules.
            LocalAnalytics.record(this, "alert_created");
            dialog.dismiss();
            renderRules();
            explainAndRequestNotifications();
            initializeBaselinesAndSchedule();
        }));
        dialog.show();
    }

    private void openTelegram() {
        try {
            // When no app can open the link, the catch shows a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.TELEGRAM_URL)));
            LocalAnalytics.record(this, "telegram_open_alerts");
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "No se puede abrir Telegram", Toast.LENGTH_SHORT).show();
        }
    }

    private void renderHistory() {
        if (historyContainer == null) return;
        historyContainer.removeAllViews();
        // An empty history shows a help line and returns early.
        JSONArray history = preferences.history();
        if (history.length() == 0) {
            historyContainer.addView(Ui.help(this, "No hay notificaciones recibidas todavía.", dark));
            return;
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        for (int i = 0; i < history.length(); i++) {
            // Array items that are not JSON objects are skipped.
            JSONObject item = history.optJSONObject(i);
            if (item == null) continue;
            TextView entry = new TextView(this);
            // Missing fields give empty text. A missing timestamp becomes 0, which formats as the
            // epoch.
            entry.setText(item.optString("title") + "\n" + item.optString("message")
                    + "\n" + format.format(new Date(item.optLong("timestamp"))));
            entry.setTextColor(dark ? Color.WHITE : Color.rgb(35, 35, 35));
            entry.setTextSize(14);
            entry.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            entry.setBackgroundColor(dark ? Ui.DARK_SURFACE : Color.WHITE);
            // Entries without a url fall back to the home page.
            final String url = item.optString("url", AppConfig.HOME_URL);
            entry.setOnClickListener(view -> {
                // The url goes back to the caller as the result, and the screen closes.
                setResult(RESULT_OK, new Intent().putExtra(AppConfig.EXTRA_URL, url));
                finish();
            });
            historyContainer.addView(entry, Ui.rowParams(this));
        }
    }

    private void explainAndRequestNotifications() {
        // Notifications need a runtime permission only from Android 13 (TIRAMISU); older versions
        // return here without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // An explanation is shown before the system prompt. "Ahora no" just closes it and leaves
        // the permission as it was.
        new AlertDialog.Builder(this)
                .setTitle("Activa los avisos de LanvaVia")
                .setMessage("Las notificaciones se usan únicamente para avisarte de ofertas y cupones según tus preferencias. Puedes desactivarlas cuando quieras.")
                .setPositiveButton("Continuar", (dialogInterface, which) ->
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST))
                .setNegativeButton("Ahora no", null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, because a single permission is requested. An empty array,
        // as after a cancelled prompt, does nothing.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // After a grant, the job is updated and the poller is started.
            AlertScheduler.update(this);
            alertPoller.start(this);
            Toast.makeText(this, "Notificaciones activadas", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Baselines are built off the main thread. The job and the poller start only after that
     * attempt ends, whether or not it succeeded; the poller only if the screen is still resumed.
     */
    private void initializeBaselinesAndSchedule() {
        Toast.makeText(this, "Preparando alertas...", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override public void run() {
                // The outcome only decides whether the failure toast is shown; the job update
                // happens either way.
                final boolean successful = AlertEngine.initializeAlertBaselines(getApplicationContext());
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // update reads the current preferences, so if everything was turned off
                        // during the run, the job is cancelled instead.
                        AlertScheduler.update(AlertsActivity.this);
                        // A screen left meanwhile starts the poller in onResume instead.
                        if (resumed) alertPoller.start(AlertsActivity.this);
                        if (!successful) Toast.makeText(AlertsActivity.this,
                                "No se pudo conectar. Android volverá a intentarlo.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, "LanvaVia-alert-baseline").start();
    }

    /**
     * Used when something is turned off: nothing needs a baseline, so the job is updated and the
     * poller restarted at once.
     */
    private void updateAlertSchedule() {
        AlertScheduler.update(this);
        alertPoller.stop();
        alertPoller.start(this);
    }

    private void sendTestNotification() {
        // If the permission is missing on Android 13 or later, the user is asked for it; otherwise
        // the system settings dialog is shown.
        if (!NotificationHelper.canNotify(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) explainAndRequestNotifications();
            else showNotificationSettings();
            return;
        }
        // The tag adds the current time in milliseconds, so each test gets a different key.
        boolean posted = NotificationHelper.post(
                this,
                "product",
                "Prueba de LanvaVia",
                "Las notificaciones funcionan correctamente en este móvil.",
                AppConfig.HOME_URL,
                "test-" + System.currentTimeMillis());
        Toast.makeText(this, posted ? "Notificación de prueba enviada" : "No se pudo enviar la notificación", Toast.LENGTH_LONG).show();
        // A failed post offers the settings dialog, and the history is rendered again in either
        // case.
        if (!posted) showNotificationSettings();
        renderHistory();
    }

    private String alertStatusText() {
        long lastRun = preferences.lastAlertSyncAt();
        // A zero or negative timestamp means no check has run yet.
        if (lastRun <= 0) return "Estado: pendiente de la primera comprobación.";
        String timestamp = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(lastRun));
        if (preferences.lastAlertSyncSuccessful()) return "Última comprobación correcta: " + timestamp + ".";
        // The consecutive failure count is shown as the number of pending retries.
        return "Última comprobación con error: " + timestamp
                + ". Reintentos pendientes: " + preferences.consecutiveSyncFailures() + ".";
    }

    private void showNotificationSettings() {
        new AlertDialog.Builder(this)
                .setTitle("Notificaciones desactivadas")
                .setMessage("Android tiene bloqueadas las notificaciones de LanvaVia o su canal de ofertas. Actívalas en los ajustes del sistema para recibir avisos.")
                .setPositiveButton("Abrir ajustes", (dialogInterface, which) -> {
                    Intent intent;
                    // The per-app notification settings screen exists from Android O; older
                    // versions open the app details page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Supplies an empty onNothingSelected, so the listeners above only override onItemSelected.
     */
    private abstract static class SimpleSelection implements AdapterView.OnItemSelectedListener {
        @Override public void onNothingSelected(AdapterView<?> parent) { }
    }
}
