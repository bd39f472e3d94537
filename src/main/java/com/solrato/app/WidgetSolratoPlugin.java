/*
 * Gives the web layer, through Capacitor, calls to read the device id, check, store or clear the
 * widget token, open the notification channel settings and ask the launcher to pin the widget.
 * Each call resolves with a small object or with nothing. Storing or clearing the token ends by
 * redrawing every placed widget through SolratoWidgetProvider.aggiornaTutti. The two calls that
 * open system screens answer false below Android 8.0.
 */
package com.solrato.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Il ponte tra l'app e il widget, per il JavaScript: identificativo del
 * dispositivo, gestione del token del widget, impostazioni del canale di
 * notifica e richiesta di aggiunta del widget alla schermata Home.
 */
@CapacitorPlugin(name = "WidgetSolrato")
public class WidgetSolratoPlugin extends Plugin {

    @PluginMethod
    public void idDispositivo(PluginCall call) {
        JSObject risposta = new JSObject();
        risposta.put("id", DepositoWidget.idDispositivo(getContext()));
        call.resolve(risposta);
    }

    @PluginMethod
    public void haToken(PluginCall call) {
        JSObject risposta = new JSObject();
        // Reports only whether a token is stored, never the token itself.
        risposta.put("presente", DepositoWidget.token(getContext()) != null);
        call.resolve(risposta);
    }

    @PluginMethod
    public void salvaToken(PluginCall call) {
        String token = call.getString("token");
        // A missing or empty token rejects the call without touching the stored token or the
        // widgets.
        if (token == null || token.isEmpty()) {
            call.reject("token mancante");
            return;
        }
        DepositoWidget.salvaToken(getContext(), token);
        // Every widget is redrawn right away with the new credentials. The same happens after
        // clearing, in cancellaToken.
        SolratoWidgetProvider.aggiornaTutti(getContext());
        call.resolve();
    }

    @PluginMethod
    public void cancellaToken(PluginCall call) {
        DepositoWidget.cancellaToken(getContext());
        SolratoWidgetProvider.aggiornaTutti(getContext());
        call.resolve();
    }

    @PluginMethod
    public void apriImpostazioniNotifiche(PluginCall call) {
        JSObject risposta = new JSObject();
        // Notification channels exist only from Android 8.0 (API 26), so earlier versions report
        // aperta as false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            risposta.put("aperta", false);
            call.resolve(risposta);
            return;
        }
        // Apre direttamente le impostazioni del canale di notifica.
        Intent apri = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        apri.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        apri.putExtra(Settings.EXTRA_CHANNEL_ID, MainActivity.CANALE_NOTIFICHE);
        // NEW_TASK allows the start from a context that is not an activity.
        apri.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(apri);
            risposta.put("aperta", true);
        } catch (Exception ignorata) {
            risposta.put("aperta", false);
        }
        call.resolve(risposta);
    }

    @PluginMethod
    public void aggiungiAllaHome(PluginCall call) {
        JSObject risposta = new JSObject();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            risposta.put("supportato", false);
            call.resolve(risposta);
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
        ComponentName componente = new ComponentName(getContext(), SolratoWidgetProvider.class);
        // Launchers may refuse pinning. Then supportato is false and nothing is requested.
        if (manager.isRequestPinAppWidgetSupported()) {
            Intent configura = new Intent(getContext(), SolratoWidgetConfigActivity.class);
            configura.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Once the launcher has placed the widget, the PendingIntent opens the config
            // activity. It is mutable so that the system can add the new widget id to it.
            manager.requestPinAppWidget(componente, null, PendingIntent.getActivity(getContext(), 0, configura,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            // True means the request was sent, not that the user accepted it.
            risposta.put("supportato", true);
        } else {
            risposta.put("supportato", false);
        }
        call.resolve(risposta);
    }
}
