package com.solrato.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.net.URI;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * Activity principale. Estende BridgeActivity di Capacitor, che mostra la web app Solrato dentro una
 * WebView.
 *
 * I plugin nativi registrati sotto (PermessiSolrato, Aspetto, WidgetSolrato, ecc.) colmano i buchi che
 * la WebView non copre da sola.
 */
public class MainActivity extends BridgeActivity {

    // Canale notifiche attuale.
    static final String CANALE_NOTIFICHE = "solrato_notifiche_v3";
    // Canali delle versioni precedenti, eliminati all'avvio.
    private static final String[] CANALI_SUPERATI = { "solrato_notifiche", "solrato_notifiche_v2" };

    // Colori del brand Solrato, usati per lo sfondo sotto le barre di sistema.
    private static final int VERDE_SOLRATO    = Color.parseColor("#0f838f");
    private static final int SFONDO_CHIARO   = Color.parseColor("#ffffff");
    private static final int SFONDO_SCURO    = Color.parseColor("#1e2746");

    // Ultima preferenza di tema comunicata dal sito.
    private boolean temaScuro = false;

    // Contenitore della WebView, riusato per adattare il padding alle zone di sistema (status bar,
    // navigation bar, notch).
    private View contenitoreWebView = null;

    // Finché è "false" resta visibile la splash di sistema, così non si vede il frame vuoto della
    // WebView prima che il sito disegni il suo contenuto.
    private boolean paginaVisibile = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Splash di sistema: resta là finché la pagina non è pronta. Va chiamata PRIMA di super.onCreate().
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // The system polls this condition while the splash is shown. It becomes false at the first
        // of three events: the ClientRete callback, onPageCommitVisible, or the 6 s timeout.
        splashScreen.setKeepOnScreenCondition(() -> !paginaVisibile);

        // Registra i plugin nativi PRIMA di super.onCreate(), così Capacitor li vede al bootstrap.
        registerPlugin(PermessiSolratoPlugin.class);
        registerPlugin(AspettoPlugin.class);
        registerPlugin(WidgetSolratoPlugin.class);
        registerPlugin(AggiornamentoSolratoPlugin.class);

        // The bridge and its WebView exist only after this call, so every getBridge() use below
        // depends on this order.
        super.onCreate(savedInstanceState);
        // Il nostro WebViewClient segnala anche quando la pagina è pronta.
        getBridge().setWebViewClient(new ClientRete(getBridge(), () -> paginaVisibile = true));
        // Collega la gestione dei download della WebView.
        GestoreDownloadWebView.configura(this, getBridge().getWebView());
        preparaCanaleNotifiche();
        trattieniAvvioFinchePronto();
        // This runs before applicaTema so that contenitoreWebView is already set when the theme
        // asks for the insets to be applied again.
        confinaWebViewNellAreaVisibile();
        applicaTema(temaScuro);
        apriDaWidget(getIntent()); // aperture dal widget con l'app avviata a freddo
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls return the newest one rather
        // than the launch intent.
        setIntent(intent);
        apriDaWidget(intent); // aperture dal widget mentre l'app è già in esecuzione
    }

    /**
     * Passa alla WebView l'indirizzo portato dal widget (extra "solrato_url").
     */
    private void apriDaWidget(Intent intent) {
        if (intent == null || getBridge() == null) return;
        String rotta = intent.getStringExtra(SolratoWidgetProvider.EXTRA_URL);
        if (rotta == null || rotta.isEmpty()) return;
        intent.removeExtra(SolratoWidgetProvider.EXTRA_URL); // consumata: non viene riaperta una seconda volta
        String indirizzo = indirizzoNellApp(rotta);
        if (indirizzo == null) return;
        WebView webView = getBridge().getWebView();
        // Posting defers loadUrl until the WebView's queued work runs. On a cold start that is
        // after onCreate has finished.
        if (webView != null) webView.post(() -> webView.loadUrl(indirizzo));
    }

    /**
     * Risolve la rotta rispetto all'indirizzo della web app e la accetta solo se resta sulla stessa
     * origine (schema, host e porta); altrimenti restituisce null.
     */
    private String indirizzoNellApp(String rotta) {
        String base = getBridge().getAppUrl();
        if (base == null || base.isEmpty()) return null;
        try {
            URI app = new URI(base);
            URI destinazione = app.resolve(rotta.trim());
            if (app.getScheme() == null || app.getHost() == null) return null;
            if (!app.getScheme().equalsIgnoreCase(destinazione.getScheme())) return null;
            if (!app.getHost().equalsIgnoreCase(destinazione.getHost())) return null;
            if (app.getPort() != destinazione.getPort()) return null;
            return destinazione.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Crea il canale notifiche con suono da res/raw (android.resource://...) ed elimina i canali
     * superati. Il canale viene creato solo se non esiste già.
     */
    private void preparaCanaleNotifiche() {
        // Notification channels exist only from API 26. Older devices skip all of this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager gestore = getSystemService(NotificationManager.class);
        if (gestore == null) return;

        for (String id : CANALI_SUPERATI) {
            gestore.deleteNotificationChannel(id);
        }

        // An app cannot change the sound or importance of a channel that already exists. An
        // existing channel is therefore left untouched, and a different sound needs a new id.
        if (gestore.getNotificationChannel(CANALE_NOTIFICHE) == null) {
            NotificationChannel canale = new NotificationChannel(
                CANALE_NOTIFICHE,
                "Notifiche Solrato",
                NotificationManager.IMPORTANCE_HIGH
            );
            canale.setDescription("Prenotazioni, promemoria e avvisi");
            canale.setShowBadge(true);
            canale.enableVibration(true);
            // Il suono personalizzato va attaccato al canale al momento della creazione.
            Uri suono = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.solrato_notifica);
            AudioAttributes attributiAudio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            canale.setSound(suono, attributiAudio);
            gestore.createNotificationChannel(canale);
        }
    }

    /**
     * Quando l'app va in pausa scrive subito i cookie su disco e aggiorna i widget Solrato.
     */
    @Override
    public void onPause() {
        super.onPause();
        // flush scrive i cookie su disco in modo sincrono.
        CookieManager.getInstance().flush();
        SolratoWidgetProvider.aggiornaTutti(this);
    }

    /**
     * Tiene la splash visibile finché la prima pagina non ha iniziato a disegnare
     * ("onPageCommitVisible"), con un tetto di sicurezza di 6 s per non restare mai bloccati.
     */
    private void trattieniAvvioFinchePronto() {
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // This fires for every page that becomes visible, not only the first, so the shim
                // is injected again after each navigation.
                paginaVisibile = true;
                GestoreDownloadWebView.iniettaShim(view);
            }
        });
        // Tetto di sicurezza: anche se l'evento non partisse mai, dopo 6 secondi l'app si mostra comunque.
        getWindow().getDecorView().postDelayed(() -> paginaVisibile = true, 6000);
    }

    /**
     * Riallinea le icone di status bar e navigation bar al tema del sito e ridisegna lo sfondo sotto
     * le barre.
     */
    public void applicaTema(boolean scuro) {
        this.temaScuro = scuro;
        WindowInsetsControllerCompat controllo =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controllo.setAppearanceLightStatusBars(false); // l'icona bianca è sempre leggibile
        // Light navigation bars mean dark icons, used only with the light site theme.
        controllo.setAppearanceLightNavigationBars(!scuro);
        // Asking for insets again reruns the listener, which rebuilds the background with the new
        // temaScuro colours.
        if (contenitoreWebView != null) ViewCompat.requestApplyInsets(contenitoreWebView);
    }

    /**
     * Aggiunge al contenitore della WebView un padding pari all'altezza di barre di sistema e notch,
     * così il contenuto del sito resta nello spazio visibile.
     */
    private void confinaWebViewNellAreaVisibile() {
        WebView webView = getBridge().getWebView();
        // If the parent is not a View, no padding is added and contenitoreWebView stays null.
        // applicaTema then skips the inset request.
        if (webView == null || !(webView.getParent() instanceof View)) return;
        contenitoreWebView = (View) webView.getParent();

        ViewCompat.setOnApplyWindowInsetsListener(contenitoreWebView, (v, insets) -> {
            Insets barre = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(barre.left, barre.top, barre.right, barre.bottom);
            // Sfondo colorato sotto le barre, nello spazio lasciato dal padding.
            v.setBackground(sfondoBarre(barre.top));
            // Returns the insets with bars and cutout set to zero, so the WebView inside does not
            // add the same space a second time.
            return new WindowInsetsCompat.Builder(insets)
                .setInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(), Insets.NONE)
                .build();
        });
        ViewCompat.requestApplyInsets(contenitoreWebView);
    }

    /**
     * Fondo del contenitore: in cima, alto quanto la status bar, verde-teal (tema chiaro) o scuro
     * (tema scuro); sotto, il fondo pagina (bianco / #1e2746).
     */
    private Drawable sfondoBarre(int altezzaStatus) {
        int statusBar = temaScuro ? SFONDO_SCURO : VERDE_SOLRATO;
        int coda = temaScuro ? SFONDO_SCURO : SFONDO_CHIARO;
        LayerDrawable fondo = new LayerDrawable(new Drawable[] {
            new ColorDrawable(coda),
            new ColorDrawable(statusBar),
        });
        // Layer 1 (the status colour) is pinned to the top and sized to the inset. Layer 0 fills
        // the rest. With a 63 px inset in the light theme, the top 63 px are teal and the rest is
        // white. In the dark theme both layers share one colour.
        fondo.setLayerGravity(1, Gravity.TOP);
        fondo.setLayerHeight(1, altezzaStatus);
        return fondo;
    }
}
