package com.solrato.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Archivio condiviso dei widget: il token dell'app, la scelta fatta da ogni
 * widget e il loro ultimo contenuto in cache.
 */
final class DepositoWidget {

    /**
     * One preferences file for all widgets. Per-widget keys are a prefix plus the widget id, e.g.
     * "modo_42", "tessera_42", "cache_42".
     */
    private static final String ARCHIVIO = "solrato_widget";
    private static final String CHIAVE_TOKEN = "token";
    private static final String CHIAVE_DISPOSITIVO = "dispositivo";
    private static final String CHIAVE_MODO = "modo_";
    private static final String CHIAVE_TESSERA = "tessera_";
    private static final String CHIAVE_CACHE = "cache_";
    private static final String CHIAVE_ORA = "ora_";

    private DepositoWidget() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(ARCHIVIO, Context.MODE_PRIVATE);
    }

    /** Identità stabile di questo telefono, creata al primo uso. */
    static String idDispositivo(Context context) {
        // Created on first use and kept until the app data is cleared. apply writes to disk later,
        // but later reads in the process already see the value.
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(CHIAVE_DISPOSITIVO, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(CHIAVE_DISPOSITIVO, id).apply();
        }
        return id;
    }

    /** Il token salvato, oppure null se non c'è. */
    static String token(Context context) {
        return prefs(context).getString(CHIAVE_TOKEN, null);
    }

    static void salvaToken(Context context, String token) {
        prefs(context).edit().putString(CHIAVE_TOKEN, token).apply();
    }

    static void cancellaToken(Context context) {
        prefs(context).edit().remove(CHIAVE_TOKEN).apply();
    }

    /** Il modo scelto per il widget; di serie "prossimo". */
    static String modo(Context context, int idWidget) {
        return prefs(context).getString(CHIAVE_MODO + idWidget, "prossimo");
    }

    /**
     * Only the mode key is checked; salvaScelta always writes it together with the card, so true
     * means the widget has been configured.
     */
    static boolean haScelta(Context context, int idWidget) {
        return prefs(context).contains(CHIAVE_MODO + idWidget);
    }

    static int tessera(Context context, int idWidget) {
        // 0 means no card, which matches ApiWidget.dati leaving out tessera_id for values of 0 or
        // less.
        return prefs(context).getInt(CHIAVE_TESSERA + idWidget, 0);
    }

    static void salvaScelta(Context context, int idWidget, String modo, int idTessera) {
        prefs(context).edit()
                .putString(CHIAVE_MODO + idWidget, modo)
                .putInt(CHIAVE_TESSERA + idWidget, idTessera)
                .apply();
    }

    static String cache(Context context, int idWidget) {
        return prefs(context).getString(CHIAVE_CACHE + idWidget, null);
    }

    /** Quando è stata salvata la cache (millisecondi); adesso, se non si sa. */
    static long oraCache(Context context, int idWidget) {
        return prefs(context).getLong(CHIAVE_ORA + idWidget, System.currentTimeMillis());
    }

    static void salvaCache(Context context, int idWidget, String json) {
        prefs(context).edit().putString(CHIAVE_CACHE + idWidget, json)
                .putLong(CHIAVE_ORA + idWidget, System.currentTimeMillis()).apply();
    }

    /** Toglie il contenuto in cache del widget. */
    static void dimenticaCache(Context context, int idWidget) {
        prefs(context).edit().remove(CHIAVE_CACHE + idWidget).apply();
    }

    /** Cancella scelta e cache del widget. */
    static void dimentica(Context context, int idWidget) {
        // The token and the device id are shared by all widgets, so they are kept.
        prefs(context).edit()
                .remove(CHIAVE_MODO + idWidget)
                .remove(CHIAVE_TESSERA + idWidget)
                .remove(CHIAVE_CACHE + idWidget)
                .remove(CHIAVE_ORA + idWidget)
                .apply();
    }
}
