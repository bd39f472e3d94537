/*
 * Launches MainActivity through the shared host helpers and checks what happens at startup, on new
 * intents, on pause and on theme calls from the page. Startup must load the site, register every
 * plugin in PLUGIN and replace old notification channels with the current one. Intents carrying
 * solrato_url may open a page only on the site's own origin, and only once per intent. Pausing
 * sends a widget update only when widgets exist, and the AspettoSolrato plugin recolours the
 * system bars and the WebView's container.
 */
package com.solrato.app;

import static com.solrato.app.Ospite.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void avvioDalLauncherCaricaIlSitoConPluginECanale() {
        NotificationManager notifiche = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The old channels are created before launch so the test can see that startup deletes
        // them.
        for (String vecchio : new String[] { "solrato_notifiche", "solrato_notifiche_v2" }) {
            notifiche.createNotificationChannel(new NotificationChannel(vecchio, vecchio, NotificationManager.IMPORTANCE_HIGH));
        }

        MainActivity attivita = avvia();

        assertEquals("https://sito.example/webapp", web(attivita).getLastLoadedUrl());
        for (String plugin : PLUGIN) {
            assertNotNull(plugin, attivita.getBridge().getPlugin(plugin));
        }
        NotificationChannel canale = notifiche.getNotificationChannel("solrato_notifiche_v3");
        // The current channel plays the app's raw sound resource, addressed by package name and
        // resource id.
        assertEquals(Uri.parse("android.resource://com.solrato.app/" + R.raw.solrato_notifica), canale.getSound());
        assertNull(notifiche.getNotificationChannel("solrato_notifiche"));
        assertNull(notifiche.getNotificationChannel("solrato_notifiche_v2"));
    }

    /** Consegna l'intent all'app avviata: che cosa carica la WebView dopo "about:blank". */
    private static String caricaDopo(ActivityController<MainActivity> app, Intent intent) {
        // Resetting to about:blank makes a reload from the new intent visible, and makes an
        // ignored intent read back as about:blank.
        app.get().getBridge().getWebView().loadUrl("about:blank");
        app.newIntent(intent);
        gira();
        return web(app.get()).getLastLoadedUrl();
    }

    @Test
    public void paginaDalWidgetSoloSullOrigineDelSitoEUnaVolta() {
        // A path-only solrato_url at launch is resolved against the site's origin.
        ActivityController<MainActivity> app = avvia(lanciatore().putExtra("solrato_url", "/webapp/agenda"));
        assertEquals("https://sito.example/webapp/agenda", web(app.get()).getLastLoadedUrl());

        Intent dalWidget = new Intent(Intent.ACTION_VIEW).putExtra("solrato_url", "tessere");
        // A bare relative value resolves against the origin root, giving /tessere.
        assertEquals("https://sito.example/tessere", caricaDopo(app, dalWidget));
        // Delivering the same Intent object again loads nothing, so the URL is used only once.
        assertEquals("about:blank", caricaDopo(app, dalWidget));
        // A different host, plain http and a non-default port are all other origins, so none of
        // them is loaded.
        for (String fuori : new String[] { "https://altro.example/webapp", "http://sito.example/webapp", "https://sito.example:8443/webapp" }) {
            assertEquals(fuori, "about:blank", caricaDopo(app, new Intent().putExtra("solrato_url", fuori)));
        }
    }

    @Test
    public void pausaAggiornaSoloIWidgetPosati() {
        ActivityController<MainActivity> app = avvia(lanciatore());
        app.pause();
        // With no widget placed, pausing sends no APPWIDGET_UPDATE at all.
        assertNull(widgetAggiornati());

        app.resume();
        int widget = posaWidget();
        app.pause();
        // Once a widget exists, pausing refreshes exactly that widget id.
        assertArrayEquals(new int[] { widget }, widgetAggiornati());
    }

    private static void assertFondo(View contenitore, int coda, int barra) {
        // Layer 0 is compared with the first colour and layer 1 with the second; the colours are
        // the literal values the activity sets.
        LayerDrawable fondo = (LayerDrawable) contenitore.getBackground();
        assertEquals(coda, ((ColorDrawable) fondo.getDrawable(0)).getColor());
        assertEquals(barra, ((ColorDrawable) fondo.getDrawable(1)).getColor());
    }

    @Test
    public void temaDelSitoSulleBarreDiSistema() throws Exception {
        MainActivity attivita = avvia();
        View contenitore = (View) attivita.getBridge().getWebView().getParent();
        WindowInsetsControllerCompat barre = WindowCompat.getInsetsController(attivita.getWindow(), attivita.getWindow().getDecorView());

        // The plugin is called through the native bridge as the page would call it, and gira lets
        // the theme change reach the window before the checks.
        assertTrue(chiama(attivita, "AspettoSolrato", "impostaTema", "{\"scuro\":true}").getBoolean("success"));
        gira();
        assertFalse(barre.isAppearanceLightNavigationBars());
        assertFalse(barre.isAppearanceLightStatusBars());
        // In dark mode both layers get the same colour and neither bar uses light appearance.
        assertFondo(contenitore, 0xff1e2746, 0xff1e2746);

        // An empty options object gives the light theme: light navigation bar, status bar still
        // not light, and two different colours.
        chiama(attivita, "AspettoSolrato", "impostaTema", "{}");
        gira();
        assertTrue(barre.isAppearanceLightNavigationBars());
        assertFalse(barre.isAppearanceLightStatusBars());
        assertFondo(contenitore, 0xffffffff, 0xff0f838f);
    }
}
