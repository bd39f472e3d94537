/*
 * Drives the widget configuration screen opened by the launcher for a placed widget, against the
 * server stub and the values saved by DepositoWidget. The screen loads its choices using the token
 * from the web cookies, marks the saved choice, and on confirm saves the new one, returns
 * RESULT_OK with the widget id and refreshes the widget. Without a session or without a server,
 * only the default choice is offered and a message is shown. Without a widget id the screen closes
 * with RESULT_CANCELED.
 */
package com.solrato.app;

import static com.solrato.app.Ospite.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolratoWidgetConfigActivityTest extends Ospite.ConServer {

    /** La configurazione aperta dal launcher; attende le opzioni caricate (stato null) o lo stato dato. */
    private static SolratoWidgetConfigActivity configura(int widget, String stato) throws Exception {
        SolratoWidgetConfigActivity attivita = Robolectric.buildActivity(SolratoWidgetConfigActivity.class,
            new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
        TextView testo = attivita.findViewById(R.id.stato);
        // A null state means waiting until the message view is hidden, which happens once the
        // options are loaded; otherwise the message must start with the given text.
        attendi(() -> stato == null ? testo.getVisibility() == View.GONE : testo.getText().toString().startsWith(stato));
        return attivita;
    }

    private static List<String> voci(Activity attivita) {
        RadioGroup scelte = attivita.findViewById(R.id.scelte);
        List<String> testi = new ArrayList<>();
        // The radio button labels are read in display order.
        for (int i = 0; i < scelte.getChildCount(); i++) testi.add(((RadioButton) scelte.getChildAt(i)).getText().toString());
        return testi;
    }

    @Test
    public void opzioniConIlTokenDaiCookieESceltaConfermata() throws Exception {
        server = ServerSolrato.avvia();
        accedi();
        int w = posaWidget();
        // The first update of the new widget must have finished before the test saves a choice for
        // it.
        attendi(() -> testo(w, R.id.vuoto).equals("Apri Lumo e accedi"));
        DepositoWidget.salvaScelta(app, w, "agenda", 0);
        SolratoWidgetConfigActivity attivita = configura(w, null);
        assertEquals(List.of("Prossimo appuntamento", "Tessera · Pilates 10 ingressi", "Tessera · Yoga mensile", "Agenda di oggi"), voci(attivita));
        RadioGroup scelte = attivita.findViewById(R.id.scelte);
        // The saved agenda choice is the fourth option, so it is the one checked when the screen
        // opens.
        assertTrue(((RadioButton) scelte.getChildAt(3)).isChecked());

        // An agenda cache is saved so the test can check that confirming a different choice shows
        // the loading text and not that cache.
        DepositoWidget.salvaCache(app, w, "{\"titolo\":\"Agenda di oggi\"}");
        scelte.getChildAt(2).performClick();
        // The click and the loading check run while the test holds the server object's monitor.
        synchronized (server) {
            attivita.findViewById(R.id.conferma).performClick();
            gira();
            assertEquals("Caricamento…", testo(w, R.id.vuoto));
        }
        assertEquals("tessera", DepositoWidget.modo(app, w));
        // Choosing the Yoga option saves tessera mode with the card id 15 that belongs to it.
        assertEquals(15, DepositoWidget.tessera(app, w));
        assertTrue(attivita.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(attivita).getResultCode());
        assertEquals(w, shadowOf(attivita).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The widget then loads the chosen card from the server and shows its name as title.
        attendi(() -> testo(w, R.id.titolo).equals("Yoga mensile"));
    }

    @Test
    public void senzaSessioneChiedeDiAccedere() throws Exception {
        // With no cookies and no saved token, the screen asks the user to sign in.
        SolratoWidgetConfigActivity attivita = configura(posaWidget(), "Accedi a Solrato");
        assertEquals(List.of("Prossimo appuntamento"), voci(attivita));
        attivita.findViewById(R.id.apri_app).performClick();
        // The open-app button starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(attivita).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverGiuEWidgetNonValido() throws Exception {
        // A token is saved, but no server is started, so loading the options fails with the
        // contact message.
        DepositoWidget.salvaToken(app, "valido");
        assertEquals(List.of("Prossimo appuntamento"), voci(configura(posaWidget(), "Non riesco a contattare Solrato")));

        // Without a widget id in the intent, the screen finishes while being created.
        Activity senzaWidget = Robolectric.buildActivity(SolratoWidgetConfigActivity.class, new Intent()).create().get();
        assertTrue(senzaWidget.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(senzaWidget).getResultCode());
    }
}
