/*
 * Drives the WebView client's error handling directly: each failure is simulated by calling
 * onReceivedError with a proxy request and a hand-made error, and the test then reads which URL
 * the WebView loads next. Every test starts from a launched MainActivity whose network is marked
 * internet-capable and validated. The tests cover the retry schedule, the switch to the offline
 * page with a return fragment, the counter reset once a page becomes visible, the codes and
 * network states that skip retries, and the failures that must be ignored.
 */
package com.solrato.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ClientReteTest {

    private static final String PAGINA = "https://sito.example/webapp/agenda";
    private static final String OFFLINE = "https://localhost/offline.html";

    private MainActivity attivita;
    private WebView webView;
    private ShadowWebView web;
    private ClientRete client;

    @Before
    public void prepara() {
        attivita = Ospite.avvia();
        webView = attivita.getBridge().getWebView();
        web = Ospite.web(attivita);
        // The client under test is the one the launched activity installed on its WebView, so the
        // production wiring is exercised and not a separately built instance.
        client = (ClientRete) web.getWebViewClient();
        // The default is a validated connection; the test for unvalidated networks calls rete
        // again with internet only.
        rete(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /** La rete del dispositivo, con le capacità date. */
    private void rete(int... capacita) {
        ConnectivityManager gestore = attivita.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caratteristiche = ShadowNetworkCapabilities.newInstance();
        // Only the listed capabilities are added, so calling rete with just
        // NET_CAPABILITY_INTERNET leaves the network unvalidated.
        for (int c : capacita) shadowOf(caratteristiche).addCapability(c);
        shadowOf(gestore).setNetworkCapabilities(gestore.getActiveNetwork(), caratteristiche);
    }

    /** Il caricamento di url fallisce col codice dato; dice che cosa carica poi la WebView. */
    private String fallisce(String url, boolean principale, int codice, long attesa) {
        // Loading about:blank first means any other URL returned at the end must have been loaded
        // by the client in reaction to the error.
        webView.loadUrl("about:blank");
        // The proxy answers getUrl with the given URL and returns the principale flag for every
        // other method called on it, which covers the main-frame check.
        Object richiesta = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebResourceRequest.class },
            (p, metodo, a) -> metodo.getName().equals("getUrl") ? Uri.parse(url) : principale);
        client.onReceivedError(webView, (WebResourceRequest) richiesta, new WebResourceError() {
            public int getErrorCode() { return codice; }
            public CharSequence getDescription() { return "errore"; }
        });
        // With a positive wait, the retry must not have happened one millisecond before the wait
        // ends and must have happened right at it. For example, with 150 the WebView is still on
        // about:blank at 149 ms and loads the page at 150 ms.
        if (attesa > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(attesa - 1));
            assertEquals("about:blank", web.getLastLoadedUrl());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        return web.getLastLoadedUrl();
    }

    private boolean splashFinita() throws Exception {
        // The private flag is read through reflection because the test only needs to know whether
        // the splash was dismissed.
        Field campo = MainActivity.class.getDeclaredField("paginaVisibile");
        campo.setAccessible(true);
        return campo.getBoolean(attivita);
    }

    @Test
    public void ritentaTreVolteEPoiPaginaOffline() throws Exception {
        // The three retries wait 150, 800 and 2000 ms in turn, and each one reloads the same page.
        for (long attesa : new long[] { 150, 800, 2000 }) {
            assertEquals(PAGINA, fallisce(PAGINA, true, WebViewClient.ERROR_HOST_LOOKUP, attesa));
        }
        // Retries alone do not dismiss the splash.
        assertFalse(splashFinita());
        // After three retries the fourth failure gives up at once: the offline page is loaded with
        // the failed page URL-encoded in its return fragment, and the splash is dismissed.
        assertEquals(OFFLINE + "#ritorno=" + Uri.encode(PAGINA), fallisce(PAGINA, true, WebViewClient.ERROR_HOST_LOOKUP, 0));
        assertTrue(splashFinita());
    }

    @Test
    public void paginaVisibileAzzeraIlConto() {
        fallisce(PAGINA, true, WebViewClient.ERROR_TIMEOUT, 150);
        fallisce(PAGINA, true, WebViewClient.ERROR_TIMEOUT, 800);
        // A page becoming visible resets the failure count, so the third error waits the first
        // delay of 150 ms and not 2000.
        client.onPageCommitVisible(webView, PAGINA);
        assertEquals(PAGINA, fallisce(PAGINA, true, WebViewClient.ERROR_TIMEOUT, 150));
    }

    @Test
    public void codiciDefinitiviESenzaReteVannoSubitoOffline() {
        // A bad-URL error is treated as final: no retry, straight to the offline page.
        assertEquals(OFFLINE + "#ritorno=" + Uri.encode(PAGINA), fallisce(PAGINA, true, WebViewClient.ERROR_BAD_URL, 0));
        // For a URL on another host the offline page is loaded without a return fragment.
        assertEquals(OFFLINE, fallisce("https://altro.example/x", true, WebViewClient.ERROR_UNSUPPORTED_SCHEME, 0));
        rete(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // With internet but no validation, a connection error also skips the retries.
        assertEquals(OFFLINE + "#ritorno=" + Uri.encode(PAGINA), fallisce(PAGINA, true, WebViewClient.ERROR_CONNECT, 0));
    }

    @Test
    public void sottorisorseEErroriHttpNonCambianoNulla() {
        // A failure on a subresource, marked by the false flag, loads nothing, not even later.
        assertEquals("about:blank", fallisce(PAGINA + ".png", false, WebViewClient.ERROR_HOST_LOOKUP, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("about:blank", web.getLastLoadedUrl());
        // HTTP errors are ignored altogether, even with null request and response.
        client.onReceivedHttpError(webView, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("about:blank", web.getLastLoadedUrl());
    }
}
