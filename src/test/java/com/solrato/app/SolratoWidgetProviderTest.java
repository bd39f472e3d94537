/*
 * Robolectric tests that drive SolratoWidgetProvider with broadcasts and clicks, then read the
 * rendered widget views, its row factory and what DepositoWidget kept. Some tests start the local
 * ServerSolrato and obtain a real token, so the provider's fetch, drawing and caching run end to
 * end. Others store a token, a per-widget choice or a cached JSON straight into DepositoWidget,
 * which reaches the refused-token, offline, resize and list paths without depending on the
 * network. Waits go through attendi because the fetch finishes asynchronously. Direct checks
 * follow manda, which calls gira() after each broadcast.
 */
package com.solrato.app;

import static com.solrato.app.Ospite.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolratoWidgetProviderTest extends Ospite.ConServer {

    /**
     * The stub server issues a token only when the session cookie, the XSRF cookie and the
     * X-XSRF-TOKEN header match a known session. This assertion therefore fails if accedi() did
     * not leave those cookies behind.
     */
    private void conToken() throws Exception {
        server = ServerSolrato.avvia();
        accedi();
        assertTrue(ApiWidget.ottieniTokenDaiCookie(app));
    }

    /**
     * A widget id of 0 adds no EXTRA_APPWIDGET_ID, which sends an untargeted broadcast such as
     * WIDGET_RICARICA. setClass makes the intent explicit, so only the provider receives it. The
     * options bundle may be null.
     */
    private void manda(String azione, int widget, Bundle opzioni) {
        Intent intent = new Intent(azione).setClass(app, SolratoWidgetProvider.class);
        if (widget != 0) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        app.sendBroadcast(intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, opzioni));
        gira();
    }

    /**
     * Reads, through the Robolectric shadow, the resource id the logo drawable was created from,
     * so it can be compared with R.drawable.logo_solrato or logo_solrato_compatto.
     */
    private static int logo(int widget) {
        return shadowOf(((ImageView) vista(widget, R.id.logo)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aggiornamentoScaricaDisegnaEMetteInCache() throws Exception {
        conToken();
        int w = posaWidget();
        // The "Aggiornato HH:MM" label appears only after a successful fetch, so it marks when the
        // other views can be checked.
        attendi(() -> testo(w, R.id.aggiornato).matches("Aggiornato \\d\\d:\\d\\d"));
        TextView titolo = (TextView) vista(w, R.id.titolo);
        // With no choice saved, the request carries no "modo", and the stub falls back to
        // "prossimo": this title, this empty text, and at most one row for the earliest upcoming
        // booking.
        assertEquals("Prossimo appuntamento", titolo.getText().toString());
        assertEquals(0xff0b6e78, titolo.getCurrentTextColor());
        assertEquals(16f, titolo.getTextSize(), 0);
        assertEquals(View.VISIBLE, vista(w, R.id.badge).getVisibility());
        assertEquals("Nessun appuntamento in arrivo", testo(w, R.id.vuoto));
        assertEquals(R.drawable.logo_solrato, logo(w));
        assertEquals(1, righe(w).getCount());
        // The fetched JSON is cached per widget id, so later redraws such as resizes can work
        // without a request.
        assertTrue(DepositoWidget.cache(app, w).contains("Prossimo appuntamento"));

        // The body click must open MainActivity, carrying the response's "link" (the bookings page
        // in prossimo mode) in EXTRA_URL.
        vista(w, R.id.corpo).performClick();
        Intent apri = avviata();
        assertEquals(MainActivity.class.getName(), apri.getComponent().getClassName());
        assertEquals("https://sito.example/webapp/prenotazioni", apri.getStringExtra(SolratoWidgetProvider.EXTRA_URL));
    }

    @Test
    public void tokenRifiutatoChiedeLAccessoELoCancella() throws Exception {
        // The server is running, but it never issued "scaduto", so its token lookup yields null
        // and it answers 401. The provider must then show the login prompt and drop the stored
        // token.
        server = ServerSolrato.avvia();
        DepositoWidget.salvaToken(app, "scaduto");
        int w = posaWidget();
        attendi(() -> testo(w, R.id.vuoto).equals("Apri Lumo e accedi"));
        assertNull(DepositoWidget.token(app));
    }

    @Test
    public void serverGiuMostraLAvvisoOLaCache() throws Exception {
        // No ServerSolrato is started here, so every fetch fails. With no cache, "Non aggiornato"
        // appears in the empty-state text.
        DepositoWidget.salvaToken(app, "valido");
        int w = posaWidget();
        attendi(() -> testo(w, R.id.vuoto).equals("Non aggiornato"));
        DepositoWidget.salvaCache(app, w, "{\"titolo\":\"Agenda di oggi\"}");
        // Once a cache exists, a failed reload still draws the cached title, and "Non aggiornato"
        // moves to the timestamp label instead of a time.
        vista(w, R.id.ricarica).performClick();
        attendi(() -> testo(w, R.id.aggiornato).equals("Non aggiornato"));
        assertEquals("Agenda di oggi", testo(w, R.id.titolo));
    }

    @Test
    public void ricaricaMostraLoSpinnerEPoiIDati() throws Exception {
        conToken();
        int w = posaWidget();
        attendi(() -> testo(w, R.id.aggiornato).startsWith("Aggiornato"));
        // Switching this widget to agenda mode makes the stub's reply change to the "Agenda di
        // oggi" title, which shows when the reload has finished.
        DepositoWidget.salvaScelta(app, w, "agenda", 0);
        // Il server risponde solo dopo che la Home ha mostrato lo spinner.
        synchronized (server) {
            vista(w, R.id.ricarica).performClick();
            gira();
            assertEquals(View.VISIBLE, vista(w, R.id.caricamento).getVisibility());
        }
        attendi(() -> testo(w, R.id.titolo).equals("Agenda di oggi"));
        assertEquals(View.GONE, vista(w, R.id.caricamento).getVisibility());
        assertEquals(View.VISIBLE, vista(w, R.id.ricarica).getVisibility());

        // A reload broadcast with no widget id must not turn on any widget's spinner.
        manda("com.solrato.app.WIDGET_RICARICA", 0, null);
        assertEquals(View.GONE, vista(w, R.id.caricamento).getVisibility());
    }

    private void ridimensiona(int widget, int larghezza, int altezza) {
        Bundle opzioni = new Bundle();
        opzioni.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, larghezza);
        opzioni.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, altezza);
        // The new size is written to AppWidgetManager and also sent in the broadcast, so whichever
        // one the provider reads gives the same minimum width and height in dp.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(widget, opzioni);
        manda(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, widget, opzioni);
    }

    @Test
    public void ridimensionamentoRidisegnaDallaCache() throws Exception {
        // No token is stored, so the first draw ends at the login prompt and nothing is cached.
        int w = posaWidget();
        attendi(() -> testo(w, R.id.vuoto).equals("Apri Lumo e accedi"));
        ridimensiona(w, 250, 110);
        // At 250x110 with no cache, the widget shows the loading text instead of keeping the
        // prompt.
        assertEquals("Caricamento…", testo(w, R.id.vuoto));

        DepositoWidget.salvaCache(app, w, "{\"titolo\":\"Agenda\",\"stile\":{\"corpi\":{\"striscia\":{\"titolo\":12}}}}");
        // At 250x40 (short and wide), the compact logo is used and the title takes 12 from the
        // cached stile.corpi.striscia.titolo. The time appears without the "Aggiornato" prefix.
        ridimensiona(w, 250, 40);
        assertEquals(R.drawable.logo_solrato_compatto, logo(w));
        assertEquals(12f, ((TextView) vista(w, R.id.titolo)).getTextSize(), 0);
        assertTrue(testo(w, R.id.aggiornato).matches("\\d\\d:\\d\\d"));
        ridimensiona(w, 110, 110);
        assertEquals(R.drawable.logo_solrato, logo(w));
        // At 110x110, the full logo returns with a title size of 15, which the cached style does
        // not set. The label is still the bare time.
        assertEquals(15f, ((TextView) vista(w, R.id.titolo)).getTextSize(), 0);
        assertTrue(testo(w, R.id.aggiornato).matches("\\d\\d:\\d\\d"));
        ridimensiona(w, 250, 110);
        // Only at the larger 250x110 size does the label get the "Aggiornato " prefix back.
        assertTrue(testo(w, R.id.aggiornato).startsWith("Aggiornato "));
    }

    @Test
    public void rimozioneDimenticaSoloQuelWidget() {
        // No server is needed: deletion works only on stored data. The token and device id are
        // shared by all widgets, while choice and cache are kept per widget id.
        DepositoWidget.salvaToken(app, "valido");
        String dispositivo = DepositoWidget.idDispositivo(app);
        for (int w : new int[] { 1, 2 }) {
            DepositoWidget.salvaScelta(app, w, "agenda", 0);
            DepositoWidget.salvaCache(app, w, "{}");
        }
        manda(AppWidgetManager.ACTION_APPWIDGET_DELETED, 1, null);
        assertFalse(DepositoWidget.haScelta(app, 1));
        assertNull(DepositoWidget.cache(app, 1));
        assertTrue(DepositoWidget.haScelta(app, 2));
        assertEquals("{}", DepositoWidget.cache(app, 2));
        assertEquals("valido", DepositoWidget.token(app));
        assertEquals(dispositivo, DepositoWidget.idDispositivo(app));
    }

    /** La riga alla posizione data, disegnata come nella lista del widget. */
    private TextView riga(RemoteViewsFactory righe, int posizione, int id) {
        // apply inflates the RemoteViews with a null parent, the same row layout the widget list
        // would show.
        return righe.getViewAt(posizione).apply(app, null).findViewById(id);
    }

    @Test
    public void righeDellaListaDallaCache() throws Exception {
        int w = posaWidget();
        // With no cache, and with a cache that is not valid JSON ("{"), the factory reports 0 rows
        // instead of failing.
        assertEquals(0, righe(w).getCount());
        DepositoWidget.salvaCache(app, w, "{");
        assertEquals(0, righe(w).getCount());

        DepositoWidget.salvaCache(app, w, "{\"righe\":[{\"principale\":\"Pilates\",\"secondaria\":\"Sala 1\",\"evidenza\":true},"
            + "{\"principale\":\"Yoga\",\"secondaria\":null}],\"stile\":{\"colori\":{\"testo\":\"#123456\"}}}");
        RemoteViewsFactory righe = righe(w);
        assertEquals(2, righe.getCount());
        assertEquals("Pilates", riga(righe, 0, R.id.riga_principale).getText().toString());
        // A row with "evidenza" true gets a 17 main text. Row 1 has no "evidenza" and gets 14.
        assertEquals(17f, riga(righe, 0, R.id.riga_principale).getTextSize(), 0);
        // stile.colori.testo "#123456" has no alpha, so the color is read as opaque 0xff123456.
        assertEquals(0xff123456, riga(righe, 0, R.id.riga_principale).getCurrentTextColor());
        assertEquals("Sala 1", riga(righe, 0, R.id.riga_secondaria).getText().toString());
        assertEquals(14f, riga(righe, 1, R.id.riga_principale).getTextSize(), 0);
        // A null "secondaria" hides the second line (GONE) instead of showing empty text.
        assertEquals(View.GONE, riga(righe, 1, R.id.riga_secondaria).getVisibility());
        // Position 5 is past the two rows. The factory still returns a row view, with empty main
        // text, instead of throwing.
        assertEquals("", riga(righe, 5, R.id.riga_principale).getText().toString());
    }
}
