package com.solrato.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Interroga l'API del widget con il token salvato dall'app.
 */
final class ApiWidget {

    /**
     * The API is called under this origin, and it is also the key for reading the WebView cookies,
     * so both must be on the same host.
     */
    private static final String BASE = "https://sito.example";
    /**
     * Applies to connecting and to reading separately, so one call can wait up to about 24 s
     * before it fails.
     */
    private static final int TIMEOUT_MS = 12000;

    /** Risposta del server, così chi chiede sa distinguere un errore dall'altro. */
    static class Esito {
        final int codice;
        final String corpo;

        Esito(int codice, String corpo) {
            this.codice = codice;
            this.corpo = corpo;
        }

        /**
         * Only chiama builds a 200 result, and it always adds a body, so every other code counts
         * as a failure.
         */
        boolean riuscito() {
            return codice == 200 && corpo != null;
        }
    }

    /**
     * Also returned without any network call when no token is stored. Callers therefore see "never
     * logged in" and "token rejected" in the same way.
     */
    static final int NON_AUTENTICATO = 401;

    private ApiWidget() {
    }

    /** I dati da mostrare per il modo scelto, eventualmente per una tessera. */
    static Esito dati(Context context, String modo, int tesseraId, boolean compatto) {
        Uri.Builder url = Uri.parse(BASE + "/api/widget").buildUpon()
                .appendQueryParameter("modo", modo);
        // A value of 0 or less means no card filter. DepositoWidget.tessera returns 0 when no card
        // has been chosen.
        if (tesseraId > 0) {
            url.appendQueryParameter("tessera_id", String.valueOf(tesseraId));
        }
        if (compatto) {
            url.appendQueryParameter("compatto", "1");
        }
        return chiama(context, url.build().toString());
    }

    /** La lista delle tessere tra cui scegliere. */
    static Esito opzioni(Context context) {
        return chiama(context, BASE + "/api/widget/opzioni");
    }

    /**
     * Never throws: every outcome becomes an Esito. Code 0 means no HTTP answer at all, such as a
     * bad URL, DNS, a timeout or a dropped connection.
     */
    private static Esito chiama(Context context, String indirizzo) {
        String token = DepositoWidget.token(context);
        if (token == null) {
            return new Esito(NON_AUTENTICATO, null);
        }
        HttpURLConnection connessione = null;
        try {
            connessione = (HttpURLConnection) new URL(indirizzo).openConnection();
            connessione.setRequestMethod("GET");
            connessione.setRequestProperty("Authorization", "Bearer " + token);
            connessione.setRequestProperty("Accept", "application/json");
            connessione.setConnectTimeout(TIMEOUT_MS);
            connessione.setReadTimeout(TIMEOUT_MS);

            int codice = connessione.getResponseCode();
            if (codice == NON_AUTENTICATO) {
                // Token non più valido: si cancella, così il prossimo giro ne chiede uno nuovo.
                DepositoWidget.cancellaToken(context);
                return new Esito(codice, null);
            }
            if (codice != 200) {
                return new Esito(codice, null);
            }

            // readLine drops the line breaks. JSON parsing is unaffected, because strings in JSON
            // cannot hold raw newlines.
            StringBuilder testo = new StringBuilder();
            try (BufferedReader lettore = new BufferedReader(
                    new InputStreamReader(connessione.getInputStream(), "UTF-8"))) {
                String riga;
                while ((riga = lettore.readLine()) != null) {
                    testo.append(riga);
                }
            }
            return new Esito(200, testo.toString());
        } catch (Exception e) {
            // Rete caduta, DNS, timeout: per il widget è la stessa cosa.
            return new Esito(0, null);
        } finally {
            if (connessione != null) {
                connessione.disconnect();
            }
        }
    }

    /**
     * Ricava il token dalla sessione web: si scambia il cookie di sessione con
     * un token, che poi si salva. Fa rete, quindi non va chiamato dal thread UI.
     */
    static boolean ottieniTokenDaiCookie(Context context) {
        // Reads the cookies the WebView stored for BASE, so this works only after the user has
        // logged in through the web app.
        String cookie = CookieManager.getInstance().getCookie(BASE);
        if (cookie == null || cookie.isEmpty()) {
            return false;
        }
        // Senza il token CSRF (cookie XSRF-TOKEN) la richiesta non si fa.
        String xsrf = estraiCookie(cookie, "XSRF-TOKEN");
        if (xsrf == null) {
            return false;
        }
        HttpURLConnection connessione = null;
        try {
            connessione = (HttpURLConnection) new URL(BASE + "/webapp/widget/token")
                    .openConnection();
            connessione.setRequestMethod("POST");
            connessione.setRequestProperty("Cookie", cookie);
            connessione.setRequestProperty("X-XSRF-TOKEN", xsrf);
            connessione.setRequestProperty("Accept", "application/json");
            connessione.setRequestProperty("Content-Type", "application/json");
            connessione.setConnectTimeout(TIMEOUT_MS);
            connessione.setReadTimeout(TIMEOUT_MS);
            // Required before getOutputStream. The body must be written before getResponseCode,
            // which sends the request.
            connessione.setDoOutput(true);

            String dispositivo = DepositoWidget.idDispositivo(context);
            String richiesta = "{\"dispositivo\":\"" + dispositivo + "\"}";
            connessione.getOutputStream().write(richiesta.getBytes("UTF-8"));

            if (connessione.getResponseCode() != 200) {
                return false;
            }
            StringBuilder testo = new StringBuilder();
            try (BufferedReader lettore = new BufferedReader(
                    new InputStreamReader(connessione.getInputStream(), "UTF-8"))) {
                String riga;
                while ((riga = lettore.readLine()) != null) {
                    testo.append(riga);
                }
            }
            JSONObject risposta = leggi(testo.toString());
            // A missing or empty token counts as failure, and any token already saved is left as
            // it is.
            String token = risposta != null ? risposta.optString("token", null) : null;
            if (token == null || token.isEmpty()) {
                return false;
            }
            DepositoWidget.salvaToken(context, token);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connessione != null) {
                connessione.disconnect();
            }
        }
    }

    /**
     * Name matching is exact and case-sensitive. Splitting on the first "=" only keeps values that
     * contain "=" whole. Returns null when the cookie is absent.
     */
    private static String estraiCookie(String cookie, String nome) {
        // "sessione=...; XSRF-TOKEN=xxx; altro=..." — il valore del cookie è
        // urlencoded, quindi si decodifica.
        for (String coppia : cookie.split(";")) {
            String[] nv = coppia.trim().split("=", 2);
            if (nv.length == 2 && nv[0].equals(nome)) {
                try {
                    return URLDecoder.decode(nv[1], "UTF-8");
                } catch (Exception e) {
                    return nv[1];
                }
            }
        }
        return null;
    }

    /** Legge la risposta JSON, oppure null se non è un oggetto valido. */
    static JSONObject leggi(String corpo) {
        // Any parse failure gives null, including a body whose top level is an array rather than
        // an object.
        try {
            return new JSONObject(corpo);
        } catch (Exception e) {
            return null;
        }
    }
}
