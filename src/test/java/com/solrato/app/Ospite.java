package com.solrato.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * La parte dell'ospite che Robolectric non ha (service worker, pacchetto WebView, la Home dei
 * widget), più l'avvio dell'app e le chiamate ai plugin come le fa la pagina.
 */
public final class Ospite {

    static final String[] PLUGIN = { "PermessiSolrato", "AspettoSolrato", "WidgetSolrato", "AggiornamentoSolrato", "PushNotifications" };

    private static int richieste = 0;

    /** ServiceWorkerController.getInstance() di Robolectric lancia: qui non fa nulla. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    /** La Home applica le viste dei widget sul suo thread, anche gli aggiornamenti parziali. */
    @Implements(AppWidgetManager.class)
    public static class ShadowHome extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(int widget, RemoteViews viste) {
            new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(widget, viste));
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int widget, RemoteViews viste) {
            new Handler(Looper.getMainLooper()).post(() -> viste.reapply(RuntimeEnvironment.getApplication(), getViewFor(widget)));
        }
    }

    /** Base dei test del widget: il contesto dell'app e il sostituto del server, fermato a fine test. */
    public abstract static class ConServer {
        final Context app = RuntimeEnvironment.getApplication();
        ServerSolrato server;

        @After
        public void ferma() {
            if (server != null) server.ferma();
        }
    }

    /** L'intent con cui il launcher avvia l'app. */
    static Intent lanciatore() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Crea MainActivity come fa Android, con la WebView di sistema al passo. */
    static ActivityController<MainActivity> avvia(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> attivita = Robolectric.buildActivity(MainActivity.class, intent).setup();
        gira();
        return attivita;
    }

    static MainActivity avvia() {
        return avvia(lanciatore()).get();
    }

    /** L'ultima activity che l'app ha fatto partire. */
    static Intent avviata() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static ShadowWebView web(MainActivity attivita) {
        return shadowOf(attivita.getBridge().getWebView());
    }

    /** Chiama un plugin dal ponte di Capacitor, come la pagina, e ne attende la risposta. */
    static JSONObject chiama(MainActivity attivita, String plugin, String metodo, String opzioni) throws Exception {
        return risposta(attivita, invia(attivita, plugin, metodo, opzioni));
    }

    static String invia(MainActivity attivita, String plugin, String metodo, String opzioni) {
        String id = "t" + (++richieste);
        ((MessageHandler) web(attivita).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + metodo
                + "\",\"options\":" + opzioni + "}");
        return id;
    }

    /** La risposta (window.Capacitor.fromNative) alla chiamata id. */
    static JSONObject risposta(MainActivity attivita, String id) throws Exception {
        for (int giro = 0; giro < 2000; giro++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(5);
            }
            String js = web(attivita).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(") && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(28, js.length() - 1));
            }
        }
        throw new AssertionError("nessuna risposta a " + id);
    }

    static ShadowAppWidgetManager home() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Il widget posato sulla Home come lo posa il launcher. */
    static int posaWidget() {
        return home().createWidget(SolratoWidgetProvider.class, R.layout.widget_solrato);
    }

    /** I cookie della sessione web di Solrato, come dopo l'accesso nella WebView. */
    static void accedi() {
        CookieManager.getInstance().setCookie("https://sito.example", "sessione=s-anna");
        CookieManager.getInstance().setCookie("https://sito.example", "XSRF-TOKEN=x1%3D");
    }

    static View vista(int widget, int id) {
        return home().getViewFor(widget).findViewById(id);
    }

    static String testo(int widget, int id) {
        return ((TextView) vista(widget, id)).getText().toString();
    }

    /** Le righe della lista del widget, come le lega la Home attraverso ServizioListaWidget. */
    static RemoteViewsService.RemoteViewsFactory righe(int widget) {
        Intent lista = new Intent(RuntimeEnvironment.getApplication(), ServizioListaWidget.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        RemoteViewsService.RemoteViewsFactory fabbrica =
            Robolectric.buildService(ServizioListaWidget.class, lista).create().get().onGetViewFactory(lista);
        fabbrica.onCreate();
        return fabbrica;
    }

    /** Fa girare il looper principale fino a esaurire i compiti pronti. */
    static void gira() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fa girare il looper principale finché il lavoro in sottofondo rende vera la condizione. */
    static void attendi(BooleanSupplier condizione) throws InterruptedException {
        for (int giro = 0; !condizione.getAsBoolean(); giro++) {
            if (giro > 2000) throw new AssertionError("condizione mai raggiunta");
            Thread.sleep(5);
            gira();
        }
    }

    /** Gli id dell'ultimo APPWIDGET_UPDATE mandato a SolratoWidgetProvider, o null. */
    static int[] widgetAggiornati() {
        int[] ids = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                && SolratoWidgetProvider.class.getName().equals(i.getComponent().getClassName())) {
                ids = i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            }
        }
        return ids;
    }
}
