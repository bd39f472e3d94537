package com.solrato.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Il client del sito, ma con due premure in più:
 * 1. prima di mostrare l'offline ritenta qualche volta, se la rete c'è,
 * 2. se il caricamento della pagina fallisce del tutto, avvisa chi l'ha
 *    chiesto e mostra la pagina offline.
 */
public class ClientRete extends BridgeWebViewClient {

    /** Pause prima di ogni nuovo tentativo: ~3 s in tutto. */
    private static final long[] ATTESE_MS = {150, 800, 2000};

    /** Guasti che un secondo tentativo non risolve. */
    private static final int[] CODICI_DEFINITIVI = {
            WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME,
            WebViewClient.ERROR_AUTHENTICATION,
            WebViewClient.ERROR_PROXY_AUTHENTICATION,
            WebViewClient.ERROR_REDIRECT_LOOP,
            WebViewClient.ERROR_UNSUPPORTED_SCHEME,
            WebViewClient.ERROR_BAD_URL,
            WebViewClient.ERROR_FILE,
            WebViewClient.ERROR_FILE_NOT_FOUND,
            WebViewClient.ERROR_UNSAFE_RESOURCE,
    };

    private final Bridge bridge;

    private final Runnable alFallimento;

    private String urlInErrore = null;
    /**
     * Index into ATTESE_MS; vaRitentato returns true only while it is below the array length.
     * Example: failures on one URL wait 150, 800 and 2000 ms, and the fourth failure shows the
     * offline page.
     */
    private int tentativi = 0;

    public ClientRete(Bridge bridge, Runnable alFallimento) {
        super(bridge);
        this.bridge = bridge;
        this.alFallimento = alFallimento;
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        // Un 404 o un 500 sono il sito che risponde per davvero: non si fa nulla.
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        boolean paginaPrincipale = request.isForMainFrame();
        String urlFallito = request.getUrl().toString();

        // Only main-frame loads are retried or replaced by the offline page.
        if (paginaPrincipale && vaRitentato(error.getErrorCode(), urlFallito)) {
            long attesa = ATTESE_MS[tentativi];
            tentativi++;
            view.postDelayed(() -> view.loadUrl(urlFallito), attesa);
            return;
        }

        // Runs before the offline page loads, so the caller is notified even when no error URL is
        // configured and mostraPaginaOffline does nothing.
        if (paginaPrincipale) {
            alFallimento.run();
            mostraPaginaOffline(view, urlFallito);
        }
        // Le sottorisorse (immagini, script, embed esterni) che mancano le
        // lascio alla WebView: una pagina con un pezzetto mancante è sempre
        // meglio della schermata di errore.
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // La pagina è davanti all'utente: il contatore riparte da zero.
        super.onPageCommitVisible(view, url);
        // Loading the offline page also commits a visible page, so a retry started from it begins
        // with a fresh count.
        urlInErrore = null;
        tentativi = 0;
    }

    /**
     * Definitive codes and no network are checked before the URL bookkeeping. Those failures
     * therefore neither reset nor use up the count of the URL being tracked.
     */
    private boolean vaRitentato(int codiceErrore, String urlInErrore) {
        for (int definitivo : CODICI_DEFINITIVI) {
            if (codiceErrore == definitivo) {
                return false;
            }
        }
        if (!reteUtilizzabile()) {
            // Niente internet: non ha senso bruciare i tentativi.
            return false;
        }
        // The count is per URL: when a different URL fails, the count starts again at 0.
        if (!urlInErrore.equals(this.urlInErrore)) {
            this.urlInErrore = urlInErrore;
            tentativi = 0;
        }
        return tentativi < ATTESE_MS.length;
    }

    private boolean reteUtilizzabile() {
        Context contesto = bridge.getContext();
        if (contesto == null) {
            return false;
        }
        ConnectivityManager gestore =
                (ConnectivityManager) contesto.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (gestore == null) {
            return false;
        }
        Network rete = gestore.getActiveNetwork();
        if (rete == null) {
            return false;
        }
        NetworkCapabilities caratteristiche = gestore.getNetworkCapabilities(rete);
        // VALIDATED means the system has confirmed real internet access, not just a connected
        // link.
        return caratteristiche != null
                && caratteristiche.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caratteristiche.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private void mostraPaginaOffline(WebView view, String urlFallito) {
        String paginaErrore = bridge.getErrorUrl();
        if (paginaErrore == null) {
            return;
        }
        // L'origine si ricava dall'url del server Capacitor. Solo gli url del
        // sito vengono passati alla pagina offline nel parametro "ritorno"
        // dell'ancora; un url diverso carica la pagina offline senza ritorno.
        String origineSito = origineSito();
        String ritorno = (urlFallito != null && urlFallito.startsWith(origineSito))
                ? "#ritorno=" + Uri.encode(urlFallito) : "";
        view.loadUrl(paginaErrore + ritorno);
    }

    /** Schema e host del server, con la barra finale. */
    private String origineSito() {
        Uri sorgente = Uri.parse(bridge.getServerUrl());
        // The port and the path of the server URL are not included.
        return sorgente.getScheme() + "://" + sorgente.getHost() + "/";
    }
}
