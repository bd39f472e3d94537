/*
 * Robolectric tests that call the WidgetSolrato plugin's methods on a started MainActivity through
 * chiama and check the JSON answers. These are a "data" object on success, and a "success" flag
 * with an error message on refusal. They cover the device id staying stable, saving, checking and
 * clearing the widget token, opening the notification channel settings, and asking the launcher to
 * pin the widget.
 */
package com.solrato.app;

import static com.solrato.app.Ospite.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetSolratoPluginTest {

    private static JSONObject dati(MainActivity attivita, String metodo, String opzioni) throws Exception {
        // Keeps only the "data" payload of the answer. optJSONObject gives null when the call
        // returned none.
        return chiama(attivita, "WidgetSolrato", metodo, opzioni).optJSONObject("data");
    }

    @Test
    public void idDispositivoStabile() throws Exception {
        MainActivity attivita = avvia();
        String id = dati(attivita, "idDispositivo", "{}").getString("id");
        assertFalse(id.isEmpty());
        assertEquals(id, dati(attivita, "idDispositivo", "{}").getString("id"));
    }

    @Test
    public void tokenSalvatoRifiutatoSeVuotoECancellato() throws Exception {
        MainActivity attivita = avvia();
        int widget = posaWidget();
        assertTrue(chiama(attivita, "WidgetSolrato", "salvaToken", "{\"token\":\"abc\"}").getBoolean("success"));
        assertTrue(dati(attivita, "haToken", "{}").getBoolean("presente"));
        // Saving a token must also refresh the widgets already placed, here exactly the one just
        // posed.
        assertArrayEquals(new int[] { widget }, widgetAggiornati());

        // An empty token and a missing "token" key are both refused with the same message, and
        // neither overwrites the earlier "abc".
        for (String senza : new String[] { "{\"token\":\"\"}", "{}" }) {
            JSONObject rifiuto = chiama(attivita, "WidgetSolrato", "salvaToken", senza);
            assertFalse(rifiuto.getBoolean("success"));
            assertEquals("token mancante", rifiuto.getJSONObject("error").getString("message"));
        }
        assertEquals("abc", DepositoWidget.token(attivita));

        dati(attivita, "cancellaToken", "{}");
        assertFalse(dati(attivita, "haToken", "{}").getBoolean("presente"));
    }

    @Test
    public void impostazioniDelCanale() throws Exception {
        MainActivity attivita = avvia();
        assertTrue(dati(attivita, "apriImpostazioniNotifiche", "{}").getBoolean("aperta"));
        Intent aperta = avviata();
        // The settings intent must point at this package and at the channel id
        // "solrato_notifiche_v3".
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, aperta.getAction());
        assertEquals("com.solrato.app", aperta.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("solrato_notifiche_v3", aperta.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void aggiuntaAllaHomeDoveIlLauncherLaSupporta() throws Exception {
        MainActivity attivita = avvia();
        // Without launcher support, the call answers supportato false. After the shadow enables
        // pinning, it answers true and opens SolratoWidgetConfigActivity with a widget id extra.
        assertFalse(dati(attivita, "aggiungiAllaHome", "{}").getBoolean("supportato"));

        home().setRequestPinAppWidgetSupported(true);
        assertTrue(dati(attivita, "aggiungiAllaHome", "{}").getBoolean("supportato"));
        Intent configura = avviata();
        assertEquals(SolratoWidgetConfigActivity.class.getName(), configura.getComponent().getClassName());
        assertTrue(configura.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID));
    }
}
