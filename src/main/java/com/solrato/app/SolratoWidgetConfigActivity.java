/*
 * Lets the user pick what one home-screen widget shows, then saves that choice and redraws the
 * widget. onCreate reads the widget id and any earlier choice, and onResume loads the options on a
 * single background thread through ApiWidget. The results come back on the main thread as radio
 * buttons. The list tessere runs in parallel with those buttons, so a button's index gives its
 * card id. conferma turns the checked button into a mode and a card id, stores them with
 * DepositoWidget, clears the cache, updates the widget and returns RESULT_OK.
 */
package com.solrato.app;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configurazione del widget: l'utente sceglie se mostrare il prossimo appuntamento, l'agenda del
 * giorno o una specifica tessera.
 *
 * Le opzioni vengono chieste al server tramite ApiWidget; se la risposta è 401 si riprova una volta
 * dopo aver recuperato il token dai cookie.
 */
public class SolratoWidgetConfigActivity extends Activity {

    /**
     * Holds one entry for each radio button, at the same index. It is the card id for "tessera"
     * buttons and 0 for "prossimo" and "agenda".
     */
    private final List<Integer> tessere = new ArrayList<>();
    private final Handler principale = new Handler(Looper.getMainLooper());
    private int idWidget = AppWidgetManager.INVALID_APPWIDGET_ID;
    private RadioGroup scelte;
    private TextView stato;
    private View apriApp;
    /**
     * The saved mode and card id, or null and 0 when this widget has no saved choice yet. They are
     * used only to preselect a button.
     */
    private String modoCorrente = null;
    private int tesseraCorrente = 0;
    /**
     * Set to true only after a response is parsed. Until then, every onResume loads the options
     * again.
     */
    private boolean opzioniCaricate = false;

    @Override
    protected void onCreate(Bundle salvato) {
        super.onCreate(salvato);
        // Set before any early return, so backing out or the finish() for a missing id reports
        // that the widget was not configured. Only conferma replaces this with RESULT_OK.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            idWidget = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (idWidget == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        if (DepositoWidget.haScelta(this, idWidget)) {
            modoCorrente = DepositoWidget.modo(this, idWidget);
            tesseraCorrente = DepositoWidget.tessera(this, idWidget);
        }

        setContentView(R.layout.activity_config_widget);

        confinaNellAreaVisibile();
        scelte = findViewById(R.id.scelte);
        stato = findViewById(R.id.stato);
        apriApp = findViewById(R.id.apri_app);
        apriApp.setOnClickListener(v -> apriSolrato());
        findViewById(R.id.conferma).setOnClickListener(v -> conferma());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading again on each resume lets the options appear after the user signs in through
        // apriSolrato and comes back here.
        if (opzioniCaricate) return;
        caricaOpzioni();
    }

    private void apriSolrato() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void confinaNellAreaVisibile() {
        View contenuto = findViewById(R.id.contenuto);
        // The layout padding is read once, outside the listener. Each inset dispatch then adds the
        // bars to the original values instead of stacking on padding it already added. The insets
        // are returned unconsumed.
        int top = contenuto.getPaddingTop();
        int sinistra = contenuto.getPaddingLeft();
        int destra = contenuto.getPaddingRight();
        int bottom = contenuto.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(contenuto, (v, insets) -> {
            Insets barre = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(sinistra + barre.left, top + barre.top, destra + barre.right, bottom + barre.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(contenuto);
        // Icone scure nelle barre di sistema, leggibili sullo sfondo chiaro.
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
    }

    private void caricaOpzioni() {
        stato.setVisibility(View.VISIBLE);
        stato.setText("Carico le tue opzioni…");
        apriApp.setVisibility(View.GONE);
        // Shut down once its one task is done, so each load's thread ends.
        ExecutorService esecutore = Executors.newSingleThreadExecutor();
        esecutore.execute(() -> {
            ApiWidget.Esito esito = ApiWidget.opzioni(this);
            // Only one retry is made, and only when a token was taken from the cookies. A second
            // 401 falls through to the sign-in message below.
            if (esito.codice == ApiWidget.NON_AUTENTICATO && ApiWidget.ottieniTokenDaiCookie(this)) {
                esito = ApiWidget.opzioni(this);
            }
            // Copies the reassigned local into a variable the lambda can capture.
            ApiWidget.Esito risultato = esito;
            // View changes must happen on the main thread, so the result is posted to the main
            // Looper handler.
            principale.post(() -> {
                if (risultato.codice == ApiWidget.NON_AUTENTICATO) {
                    stato.setText("Accedi a Solrato per vedere le tue tessere e la tua agenda.");
                    apriApp.setVisibility(View.VISIBLE);
                    // With null data only the "Prossimo appuntamento" option is shown, so the user
                    // can still confirm.
                    mostraVoci(null);
                    return;
                }
                if (!risultato.riuscito()) {
                    stato.setText("Non riesco a contattare Solrato. Puoi confermare e riprovare dopo.");
                    mostraVoci(null);
                    return;
                }
                JSONObject dati = ApiWidget.leggi(risultato.corpo);
                if (dati == null) {
                    stato.setText("Risposta non leggibile. Puoi confermare e riprovare dopo.");
                    mostraVoci(null);
                    return;
                }
                opzioniCaricate = true;
                stato.setVisibility(View.GONE);
                mostraVoci(dati);
            });
        });
        esecutore.shutdown();
    }

    private void mostraVoci(JSONObject dati) {
        scelte.removeAllViews();
        tessere.clear();
        // "prossimo" is always added first and sits at index 0. That is the fallback selection in
        // spuntaSceltaCorrente.
        aggiungiScelta("prossimo", 0, "Prossimo appuntamento");
        JSONArray elencoTessere = dati == null ? null : dati.optJSONArray("tessere");
        for (int i = 0; elencoTessere != null && i < elencoTessere.length(); i++) {
            JSONObject tessera = elencoTessere.optJSONObject(i);
            if (tessera != null) {
                // If "id" is missing, optInt gives 0. A missing label shows as "Tessera".
                aggiungiScelta(
                        "tessera",
                        tessera.optInt("id"),
                        "Tessera · " + tessera.optString("etichetta", "Tessera"));
            }
        }
        // The agenda option is added after the cards, and only when the server sends "agenda":
        // true.
        if (dati != null && dati.optBoolean("agenda", false)) {
            aggiungiScelta("agenda", 0, "Agenda di oggi");
        }
        spuntaSceltaCorrente();
    }

    private void aggiungiScelta(String modo, int tesseraId, String testo) {
        RadioButton bottone = new RadioButton(this);
        bottone.setText(testo);
        bottone.setTag(modo);
        bottone.setId(View.generateViewId());
        bottone.setPadding(0, 24, 0, 24);
        bottone.setTextSize(16);
        bottone.setTextColor(getResources().getColor(R.color.widget_testo, getTheme()));
        tessere.add(tesseraId);
        scelte.addView(bottone, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void spuntaSceltaCorrente() {
        int selezionata = 0;
        if (modoCorrente != null) {
            for (int i = 0; i < scelte.getChildCount(); i++) {
                View figlio = scelte.getChildAt(i);
                boolean stessoModo = modoCorrente.equals(String.valueOf(figlio.getTag()));
                // Only "tessera" needs the card id to match; the other modes match on the tag
                // alone. Example: saved tessera 7 with buttons [prossimo, tessera 3, tessera 7]
                // selects index 2. If nothing matches, for example because the card is gone, index
                // 0 stays selected.
                boolean stessaTessera = !"tessera".equals(modoCorrente)
                        || (i < tessere.size() && tessere.get(i) == tesseraCorrente);
                if (stessoModo && stessaTessera) {
                    selezionata = i;
                    break;
                }
            }
        }
        // Guards against an empty group. In practice the group always holds at least the
        // "prossimo" button.
        if (scelte.getChildCount() > selezionata) {
            ((RadioButton) scelte.getChildAt(selezionata)).setChecked(true);
        }
    }

    private void conferma() {
        // Used when no button is checked.
        String modo = "prossimo";
        int tesseraId = 0;
        int checkedId = scelte.getCheckedRadioButtonId();
        if (checkedId != View.NO_ID) {
            View bottone = scelte.findViewById(checkedId);
            // The button's position in the group is the index into tessere that gives its card id.
            // It is 0 for the non-card modes.
            int posizione = scelte.indexOfChild(bottone);
            modo = String.valueOf(bottone.getTag());
            if (posizione >= 0 && posizione < tessere.size()) {
                tesseraId = tessere.get(posizione);
            }
        }
        DepositoWidget.salvaScelta(this, idWidget, modo, tesseraId);
        // Svuota la cache del widget e lo ridisegna subito con la nuova scelta.
        DepositoWidget.dimenticaCache(this, idWidget);
        AppWidgetManager gestore = AppWidgetManager.getInstance(this);
        // Calls the provider directly for this single id, so the widget is redrawn before the host
        // gets the result.
        new SolratoWidgetProvider().onUpdate(this, gestore, new int[] { idWidget });
        Intent risultato = new Intent();
        risultato.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, idWidget);
        setResult(RESULT_OK, risultato);
        finish();
    }
}
