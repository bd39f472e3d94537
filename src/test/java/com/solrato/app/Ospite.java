package com.solrato.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * La parte dell'ospite: ciò che la WebView di un dispositivo dà e Robolectric no (il controllore
 * dei service worker, il pacchetto WebView installato), più l'avvio e le chiamate ai plugin come
 * le fa la pagina.
 */
public final class Ospite {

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
    static MainActivity avvia(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        MainActivity attivita = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return attivita;
    }

    static ShadowWebView web(MainActivity attivita) {
        return shadowOf(attivita.getBridge().getWebView());
    }

    /** Chiama un metodo di plugin dal ponte di Capacitor e restituisce la risposta per la pagina. */
    static JSONObject chiama(MainActivity attivita, String plugin, String metodo, String opzioni) throws Exception {
        String id = "t" + (++richieste);
        ((MessageHandler) web(attivita).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + metodo
                + "\",\"options\":" + opzioni + "}");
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
        throw new AssertionError("nessuna risposta da " + plugin + "." + metodo);
    }
}
