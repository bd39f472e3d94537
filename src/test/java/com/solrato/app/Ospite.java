package com.solrato.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * La parte dell'ospite: ciò che la WebView di un dispositivo dà e Robolectric no (il controllore
 * dei service worker, il pacchetto WebView installato), più l'avvio e le chiamate ai plugin come
 * le fa la pagina.
 */
public final class Ospite {

    static final String[] PLUGIN = { "PermessiSolrato", "AspettoSolrato", "WidgetSolrato", "AggiornamentoSolrato", "PushNotifications" };

    private static int richieste = 0;

    private Ospite() {
    }

    /** ServiceWorkerController.getInstance() di Robolectric lancia: qui non fa nulla. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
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
        shadowOf(Looper.getMainLooper()).idle();
        return attivita;
    }

    static ShadowWebView web(MainActivity attivita) {
        return shadowOf(attivita.getBridge().getWebView());
    }

    /** Chiama un metodo di plugin dal ponte di Capacitor, come la pagina, e ne attende la risposta. */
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

    /** Il widget posato sulla Home come lo posa il launcher. */
    static int posaWidget() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
            .createWidget(SolratoWidgetProvider.class, R.layout.widget_solrato);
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
