package com.solrato.app;

import android.Manifest;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Plugin ponte per il permesso POST_NOTIFICATIONS: su Android 13+ la richiesta è un dialog di
 * sistema che la WebView non può mostrare da sola. Il lato web lo chiama via
 * `Capacitor.Plugins.PermessiSolrato`.
 */
@CapacitorPlugin(
    name = "PermessiSolrato",
    permissions = {
        @Permission(alias = PermessiSolratoPlugin.ALIAS_NOTIFICHE, strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class PermessiSolratoPlugin extends Plugin {

    // This must match the alias in the annotation. Every getPermissionState and request call uses
    // this key.
    static final String ALIAS_NOTIFICHE = "notifiche";

    /**
     * Apre il dialog di sistema se serve, altrimenti risolve subito. Sotto Android 13 non c'è
     * nessun permesso a runtime da chiedere.
     */
    @PluginMethod
    public void richiediNotifiche(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            rispondi(call, true);
            return;
        }
        if (getPermissionState(ALIAS_NOTIFICHE) == PermissionState.GRANTED) {
            rispondi(call, true);
            return;
        }
        // "esitoNotifiche" is looked up by name as the @PermissionCallback method. Renaming that
        // method without changing this string breaks the callback.
        requestPermissionForAlias(ALIAS_NOTIFICHE, call, "esitoNotifiche");
    }

    /** Restituisce lo stato attuale del permesso senza chiederlo. */
    @PluginMethod
    public void statoNotifiche(PluginCall call) {
        boolean concesso = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState(ALIAS_NOTIFICHE) == PermissionState.GRANTED;
        rispondi(call, concesso);
    }

    @PermissionCallback
    private void esitoNotifiche(PluginCall call) {
        // A denial still resolves, with granted false. The call is never rejected.
        rispondi(call, getPermissionState(ALIAS_NOTIFICHE) == PermissionState.GRANTED);
    }

    private void rispondi(PluginCall call, boolean granted) {
        JSObject risultato = new JSObject();
        // Every method answers with the same shape: { granted: boolean }.
        risultato.put("granted", granted);
        call.resolve(risultato);
    }
}
