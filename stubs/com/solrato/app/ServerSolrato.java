package com.solrato.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sostituto del server Solrato (https://sito.example), che qui non si può avere: risponde su
 * 127.0.0.1:443 alle tre chiamate di ApiWidget, calcolando ogni risposta dalla richiesta,
 * dall'orologio e dai dati di stubs/dati-server.json (sessioni, utenti, tessere, prenotazioni
 * settimanali, stile del widget). Lo avviano i test e l'avvio dell'app nella loro JVM; la chiave
 * (target/sito.p12) la crea build/risorse.sh.
 */
public final class ServerSolrato {

    private static final String[] GIORNI = { "lun", "mar", "mer", "gio", "ven", "sab", "dom" };

    private final HttpsServer server;
    private final JSONObject dati;
    /** Token emessi: token → utente. */
    private final Map<String, String> token = new ConcurrentHashMap<>();
    /** Le richieste ricevute: "METODO percorso?query Authorization". */
    final List<String> richieste = new CopyOnWriteArrayList<>();

    private ServerSolrato() throws Exception {
        dati = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/dati-server.json")), StandardCharsets.UTF_8));
        KeyStore chiavi = KeyStore.getInstance("PKCS12");
        try (FileInputStream file = new FileInputStream("target/sito.p12")) {
            chiavi.load(file, "solrato".toCharArray());
        }
        KeyManagerFactory gestore = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gestore.init(chiavi, "solrato".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(gestore.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::rispondi);
        server.start();
    }

    public static ServerSolrato avvia() throws Exception {
        return new ServerSolrato();
    }

    public void ferma() {
        server.stop(0);
    }

    /** Una richiesta alla volta. */
    private synchronized void rispondi(HttpExchange scambio) {
        try {
            String metodo = scambio.getRequestMethod();
            String percorso = scambio.getRequestURI().getPath();
            String autorizzazione = scambio.getRequestHeaders().getFirst("Authorization");
            richieste.add(metodo + " " + scambio.getRequestURI() + " " + autorizzazione);
            if (metodo.equals("POST") && percorso.equals("/webapp/widget/token")) {
                emettiToken(scambio);
                return;
            }
            String utente = autorizzazione != null && autorizzazione.startsWith("Bearer ")
                ? token.get(autorizzazione.substring(7)) : null;
            if (!metodo.equals("GET") || !(percorso.equals("/api/widget") || percorso.equals("/api/widget/opzioni"))) {
                invia(scambio, 404, null);
            } else if (utente == null) {
                invia(scambio, 401, null);
            } else if (percorso.equals("/api/widget/opzioni")) {
                JSONObject profilo = dati.getJSONObject("utenti").getJSONObject(utente);
                JSONArray tessere = new JSONArray();
                for (JSONObject t : elenco(profilo.getJSONArray("tessere"))) {
                    tessere.put(new JSONObject().put("id", t.getInt("id")).put("etichetta", t.getString("etichetta")));
                }
                invia(scambio, 200, new JSONObject().put("tessere", tessere).put("agenda", profilo.getBoolean("agenda")));
            } else {
                JSONObject risposta = widget(dati.getJSONObject("utenti").getJSONObject(utente), parametri(scambio.getRequestURI().getRawQuery()));
                invia(scambio, risposta != null ? 200 : 404, risposta);
            }
        } catch (Exception e) {
            invia(scambio, 500, null);
        }
    }

    /** Cookie di una sessione nota, e X-XSRF-TOKEN uguale al cookie XSRF-TOKEN decodificato e alla sessione. */
    private void emettiToken(HttpExchange scambio) throws Exception {
        Map<String, String> cookie = new HashMap<>();
        String intestazione = scambio.getRequestHeaders().getFirst("Cookie");
        for (String coppia : intestazione != null ? intestazione.split(";") : new String[0]) {
            String[] nv = coppia.trim().split("=", 2);
            if (nv.length == 2) cookie.put(nv[0], URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
        }
        JSONObject sessione = dati.getJSONObject("sessioni").optJSONObject(String.valueOf(cookie.get("sessione")));
        String xsrf = scambio.getRequestHeaders().getFirst("X-XSRF-TOKEN");
        JSONObject corpo = new JSONObject(new String(scambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (sessione == null || xsrf == null || !xsrf.equals(cookie.get("XSRF-TOKEN"))
                || !xsrf.equals(sessione.getString("xsrf")) || corpo.optString("dispositivo").isEmpty()) {
            invia(scambio, 419, null);
            return;
        }
        String nuovo = UUID.randomUUID() + "." + corpo.getString("dispositivo");
        token.put(nuovo, sessione.getString("utente"));
        invia(scambio, 200, new JSONObject().put("token", nuovo));
    }

    /** La risposta di /api/widget per il modo chiesto, o null per una tessera sconosciuta. */
    private JSONObject widget(JSONObject profilo, Map<String, String> parametri) throws Exception {
        String modo = parametri.getOrDefault("modo", "prossimo");
        LocalDateTime adesso = LocalDateTime.now();
        List<Object[]> prossime = new ArrayList<>();
        // Ogni prenotazione settimanale, nei prossimi sette giorni a partire da adesso.
        for (JSONObject p : elenco(profilo.getJSONArray("prenotazioni"))) {
            for (int d = 0; d <= 7; d++) {
                LocalDateTime quando = LocalDate.now().plusDays(d).atTime(LocalTime.parse(p.getString("ora")));
                if (quando.isAfter(adesso) && inGiorno(p, quando.toLocalDate())) {
                    prossime.add(new Object[] { quando, p });
                }
            }
        }
        prossime.sort((a, b) -> ((LocalDateTime) a[0]).compareTo((LocalDateTime) b[0]));
        JSONObject risposta = new JSONObject().put("stile", dati.getJSONObject("stile"));
        JSONArray righe = new JSONArray();
        if (modo.equals("agenda")) {
            List<JSONObject> diOggi = new ArrayList<>();
            for (JSONObject p : elenco(profilo.getJSONArray("prenotazioni"))) {
                if (inGiorno(p, LocalDate.now())) diOggi.add(p);
            }
            diOggi.sort((a, b) -> a.optString("ora").compareTo(b.optString("ora")));
            for (JSONObject p : diOggi) {
                boolean passata = LocalTime.parse(p.getString("ora")).isBefore(adesso.toLocalTime());
                righe.put(new JSONObject().put("principale", p.getString("ora") + " " + p.getString("corso"))
                    .put("secondaria", p.getString("sala")).put("evidenza", !passata));
            }
            risposta.put("titolo", "Agenda di oggi").put("badge", String.valueOf(diOggi.size()))
                .put("vuoto", "Oggi niente in agenda").put("link", "https://sito.example/webapp/agenda");
        } else if (modo.equals("tessera")) {
            JSONObject tessera = null;
            for (JSONObject t : elenco(profilo.getJSONArray("tessere"))) {
                if (String.valueOf(t.getInt("id")).equals(parametri.get("tessera_id"))) tessera = t;
            }
            if (tessera == null) return null;
            for (Object[] p : prossime) {
                if (((JSONObject) p[1]).getInt("tessera") == tessera.getInt("id") && righe.length() < 3) righe.put(riga(p, false));
            }
            risposta.put("titolo", tessera.getString("etichetta")).put("badge", tessera.getInt("rimasti") + " ingressi")
                .put("vuoto", "Nessuna prenotazione con questa tessera")
                .put("link", "https://sito.example/webapp/tessere/" + tessera.getInt("id"));
        } else {
            if (!prossime.isEmpty()) righe.put(riga(prossime.get(0), true));
            String giorno = prossime.isEmpty() ? null : giorno((LocalDateTime) prossime.get(0)[0]);
            risposta.put("titolo", "Prossimo appuntamento").put("badge", giorno == null ? JSONObject.NULL : giorno)
                .put("vuoto", "Nessun appuntamento in arrivo").put("link", "https://sito.example/webapp/prenotazioni");
        }
        while ("1".equals(parametri.get("compatto")) && righe.length() > 1) righe.remove(righe.length() - 1);
        return risposta.put("righe", righe);
    }

    /** Se la prenotazione settimanale cade nel giorno dato. */
    private static boolean inGiorno(JSONObject prenotazione, LocalDate giorno) throws Exception {
        JSONArray giorni = prenotazione.getJSONArray("giorni");
        for (int i = 0; i < giorni.length(); i++) {
            if (giorni.getInt(i) == giorno.getDayOfWeek().getValue()) return true;
        }
        return false;
    }

    private static JSONObject riga(Object[] prenotazione, boolean evidenza) throws Exception {
        LocalDateTime quando = (LocalDateTime) prenotazione[0];
        JSONObject p = (JSONObject) prenotazione[1];
        return new JSONObject().put("principale", p.getString("corso") + " · " + p.getString("ora"))
            .put("secondaria", giorno(quando) + " · " + p.getString("sala")).put("evidenza", evidenza);
    }

    private static String giorno(LocalDateTime quando) {
        long tra = quando.toLocalDate().toEpochDay() - LocalDate.now().toEpochDay();
        return tra == 0 ? "oggi" : tra == 1 ? "domani" : GIORNI[quando.getDayOfWeek().getValue() - 1] + " " + quando.getDayOfMonth();
    }

    private static List<JSONObject> elenco(JSONArray array) throws Exception {
        List<JSONObject> oggetti = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) oggetti.add(array.getJSONObject(i));
        return oggetti;
    }

    private static Map<String, String> parametri(String query) {
        Map<String, String> valori = new HashMap<>();
        for (String coppia : query != null ? query.split("&") : new String[0]) {
            String[] nv = coppia.split("=", 2);
            valori.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
        }
        return valori;
    }

    private static void invia(HttpExchange scambio, int codice, JSONObject corpo) {
        try {
            byte[] testo = corpo != null ? corpo.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
            scambio.getResponseHeaders().set("Content-Type", "application/json");
            scambio.sendResponseHeaders(codice, testo.length > 0 ? testo.length : -1);
            scambio.getResponseBody().write(testo);
        } catch (Exception ignorata) {
            // Il client ha chiuso: niente da rispondere.
        } finally {
            scambio.close();
        }
    }
}
