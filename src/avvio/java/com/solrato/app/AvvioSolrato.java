package com.solrato.app;

import static com.solrato.app.Ospite.*;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Avvio dell'app nel suo ospite (Robolectric), come lo fa il launcher di Android, con il sostituto
 * del server Solrato (stubs/). Non è un test: surefire lo lascia fuori; si lancia con
 * {@code mvn -q test -Dtest=AvvioSolrato}.
 */
@RunWith(RobolectricTestRunner.class)
public class AvvioSolrato {

    @Test
    public void avviaLApp() throws Exception {
        ServerSolrato server = ServerSolrato.avvia();
        try {
            MainActivity attivita = avvia();
            System.out.println("Pagina caricata: " + web(attivita).getLastLoadedUrl());
            for (String plugin : PLUGIN) {
                System.out.println("Plugin nel ponte: " + plugin + " -> " + attivita.getBridge().getPlugin(plugin).getInstance().getClass().getName());
            }

            // L'utente accede nella WebView, posa il widget e conferma la prima scelta.
            accedi();
            int widget = posaWidget();
            Activity configura = Robolectric.buildActivity(SolratoWidgetConfigActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
            attendi(() -> configura.findViewById(R.id.stato).getVisibility() == View.GONE);
            configura.findViewById(R.id.conferma).performClick();
            attendi(() -> testo(widget, R.id.aggiornato).startsWith("Aggiornato"));

            System.out.println("Widget: " + testo(widget, R.id.titolo) + " [" + testo(widget, R.id.badge) + "]");
            RemoteViewsFactory righe = righe(widget);
            for (int i = 0; i < righe.getCount(); i++) {
                View riga = righe.getViewAt(i).apply(attivita.getApplicationContext(), null);
                System.out.println("  " + ((TextView) riga.findViewById(R.id.riga_principale)).getText()
                    + " — " + ((TextView) riga.findViewById(R.id.riga_secondaria)).getText());
            }
            System.out.println("  " + testo(widget, R.id.aggiornato));
        } finally {
            server.ferma();
        }
    }
}
