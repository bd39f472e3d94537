package com.solrato.app;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONObject;

/**
 * Traduce lo "stile" dei dati (colori + corpi dei caratteri) nei numeri che
 * il widget applica. Solo valori sicuri: sconosciuto o non valido → resta il
 * predefinito.
 */
final class StileWidget {

    private final JSONObject colori;
    private final JSONObject corpi;
    private final boolean striscia;

    private StileWidget(JSONObject colori, JSONObject corpi, boolean striscia) {
        this.colori = colori;
        this.corpi = corpi;
        this.striscia = striscia;
    }

    static StileWidget da(JSONObject dati, boolean striscia) {
        JSONObject stile = dati != null ? dati.optJSONObject("stile") : null;
        return new StileWidget(
            stile != null ? stile.optJSONObject("colori") : null,
            stile != null ? stile.optJSONObject("corpi") : null,
            striscia
        );
    }

    int colore(Context context, String token, int idAndroid) {
        String esadecimale = colori != null ? colori.optString(token, null) : null;
        if (esadecimale != null && !esadecimale.isEmpty()) {
            try {
                // parseColor accepts only formats it knows. Anything else throws and falls through
                // to the resource colour.
                return Color.parseColor(esadecimale);
            } catch (IllegalArgumentException ignorata) {
                // Valore guasto: meglio la tinta Android che nessun colore.
            }
        }
        return context.getResources().getColor(idAndroid, context.getTheme());
    }

    float corpo(String ruolo, float predefinito) {
        // Separate size tables for strip and full layouts. Example: {"piena":{"titolo":18}} gives
        // 18 sp only in full layout.
        JSONObject scala = corpi != null ? corpi.optJSONObject(striscia ? "striscia" : "piena") : null;
        if (scala != null) {
            double valore = scala.optDouble(ruolo, predefinito);
            // NaN, zero and negative sizes are ignored, and the caller's default stays.
            if (!Double.isNaN(valore) && valore > 0) return (float) valore;
        }
        return predefinito;
    }
}
