package com.solrato.app;

import static org.junit.Assert.*;

import android.webkit.CookieManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Le regole su cui poggia il widget: le richieste di ApiWidget e i ripieghi di StileWidget. */
@RunWith(RobolectricTestRunner.class)
public class RegoleWidgetTest extends Ospite.ConServer {

    @Test
    public void richiesteDelWidgetColToken() throws Exception {
        // Both the token exchange and the data requests go to the local server stub, which records
        // each request line.
        server = ServerSolrato.avvia();
        Ospite.accedi();
        // The exchange reads the session and XSRF cookies placed by accedi and stores a token,
        // which is then read back for the expected Authorization suffix.
        assertTrue(ApiWidget.ottieniTokenDaiCookie(app));
        String bearer = " Bearer " + DepositoWidget.token(app);
        // Tessera with id 0 is expected to come back as 404, kept in codice.
        assertEquals(404, ApiWidget.dati(app, "tessera", 0, false).codice);
        assertTrue(ApiWidget.dati(app, "tessera", 12, true).riuscito());
        assertTrue(ApiWidget.dati(app, "agenda", 0, false).riuscito());
        // The first recorded request is skipped. tessera_id appears only for a non-zero id, and
        // compatto=1 only when compact is requested.
        assertEquals(List.of("GET /api/widget?modo=tessera" + bearer, "GET /api/widget?modo=tessera&tessera_id=12&compatto=1" + bearer,
            "GET /api/widget?modo=agenda" + bearer), server.richieste.subList(1, 4));
    }

    @Test
    public void senzaCookieXsrfNessunoScambio() throws Exception {
        server = ServerSolrato.avvia();
        // Only the session cookie is set, so the XSRF cookie is missing.
        CookieManager.getInstance().setCookie("https://sito.example", "sessione=s-anna");
        assertFalse(ApiWidget.ottieniTokenDaiCookie(app));
        // Without it the exchange fails before any request reaches the server.
        assertTrue(server.richieste.isEmpty());
    }

    @Test
    public void stileConRipieghi() throws Exception {
        JSONObject dati = new JSONObject("{\"stile\":{\"colori\":{\"accento\":\"verde\",\"testo\":\"#123456\"},"
            + "\"corpi\":{\"piena\":{\"titolo\":18,\"badge\":0},\"striscia\":{\"titolo\":12}}}}");
        StileWidget piena = StileWidget.da(dati, false);
        // "verde" is not a usable colour, so the resource colour is returned instead.
        assertEquals(app.getColor(R.color.widget_accento), piena.colore(app, "accento", R.color.widget_accento));
        assertEquals(0xff123456, piena.colore(app, "testo", R.color.widget_testo));
        assertEquals(18f, piena.corpo("titolo", 15f), 0);
        // A size of 0 counts as missing, so the default 15 is used.
        assertEquals(15f, piena.corpo("badge", 15f), 0);
        // With the compact flag the sizes come from the striscia block, and sizes missing there
        // fall back to the default.
        assertEquals(12f, StileWidget.da(dati, true).corpo("titolo", 13f), 0);
        assertEquals(11f, StileWidget.da(dati, true).corpo("piede", 11f), 0);
    }
}
