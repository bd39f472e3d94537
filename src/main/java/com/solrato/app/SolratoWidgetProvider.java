/*
 * Keeps each placed home-screen widget filled with content. For every appWidgetId it first redraws
 * from the response cached by DepositoWidget. It then fetches fresh data through ApiWidget on a
 * shared thread pool and redraws with the result, a sign-in notice or the older cache. The reload
 * button sends a private broadcast back to this receiver, which shows the spinner and fetches just
 * that id. Layout choices come from the widget's reported minimum size, turned into cell counts by
 * Misura, while colours and text sizes come from the payload through StileWidget.
 */
package com.solrato.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Provider del widget. Quando il sistema o l'utente chiedono di aggiornare,
 * scarica i dati (ApiWidget) salvati per quella istanza (DepositoWidget) e
 * disegna il layout adatto allo spazio. Ogni appWidgetId è indipendente:
 * più widget mostrano cose diverse.
 *
 * Rete sempre fuori dal thread principale: un thread in cache, e goAsync()
 * così il sistema non scarica il processo a metà download.
 */
public class SolratoWidgetProvider extends AppWidgetProvider {

    /**
     * Extra key carrying the page URL in the intent that opens MainActivity, built in
     * collegaTocchi.
     */
    static final String EXTRA_URL = "solrato_url";
    /**
     * Private action for the reload button and the footer; onReceive catches it before the
     * standard AppWidgetProvider dispatch.
     */
    private static final String AZIONE_RICARICA = "com.solrato.app.WIDGET_RICARICA";

    /**
     * One static pool serves the downloads of all widgets and all broadcasts, off the main thread.
     * A cached pool reuses idle threads and adds more when several downloads overlap.
     */
    private static final ExecutorService ESECUTORE = Executors.newCachedThreadPool();

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        // Each id is drawn and downloaded on its own, so one failing widget does not hold back the
        // others. The broadcast (null on a direct call) ends when the last download is done.
        BroadcastReceiver.PendingResult risultato = goAsync();
        // Counts the downloads still pending for this broadcast. scarica decrements it in its
        // finally block, and the task that reaches zero finishes the PendingResult.
        AtomicInteger restanti = new AtomicInteger(widgetIds.length);
        for (int widgetId : widgetIds) {
            // Prima si disegna da cache (numeri pronti subito), poi si aggiorna.
            disegnaDallaCache(context, manager, widgetId);
            // Only queues the download and returns at once, so the loop starts every id's download
            // before any of them finishes.
            scarica(context, manager, widgetId, risultato, restanti);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The reload action carries a single widget id. Any other action, or a reload intent
        // without a valid id, falls through to the standard dispatch below.
        if (AZIONE_RICARICA.equals(intent.getAction())) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // The spinner appears before the download starts. The full redraw at the end of
                // scarica puts the reload icon back.
                segnalaCaricamento(context, manager, widgetId);
                // A fresh counter of 1 means this single download alone finishes the
                // PendingResult.
                scarica(context, manager, widgetId, goAsync(), new AtomicInteger(1));
                // Returning here keeps the reload action out of the standard dispatch.
                return;
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        // Se uno scompare, via i suoi dati salvati.
        for (int widgetId : widgetIds) {
            DepositoWidget.dimentica(context, widgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int widgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, manager, widgetId, newOptions);
        // Cambiata dimensione: rilayout al volo, senza rete.
        disegnaDallaCache(context, manager, widgetId);
    }

    /** Punto centrale: aggiorna tutti i widget presenti. */
    static void aggiornaTutti(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // These are the ids of every placed instance of this provider. With none, no broadcast is
        // sent.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, SolratoWidgetProvider.class));
        if (ids == null || ids.length == 0) return;
        Intent aggiorna = new Intent(context, SolratoWidgetProvider.class);
        aggiorna.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        aggiorna.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // Going through a broadcast lands in onUpdate, so each id takes the normal path of drawing
        // from cache and then downloading under goAsync.
        context.sendBroadcast(aggiorna);
    }

    // -- Misura: traduce dp (larghezza) e righe di cella (altezza) in spazio logico --

    /** Forma del widget, decisa a partire da larghezza e altezza in celle. */
    private static final class Misura {
        /**
         * Width in launcher cells, from the minimum width in dp.
         */
        final int colonne;
        /**
         * Height in cells; 1 means a single-row strip.
         */
        final int righeCella;

        Misura(int colonne, int righeCella) {
            this.colonne = colonne;
            this.righeCella = righeCella;
        }

        /**
         * For example, 40 dp tall gives (40+30)/70 = 1, which makes a strip; 110 dp wide gives 2
         * columns, which makes the widget narrow.
         */
        boolean striscia() { return righeCella <= 1; }
        boolean stretto() { return colonne < 3; }

        int logo() {
            return striscia() ? R.drawable.logo_solrato_compatto : R.drawable.logo_solrato;
        }

        /**
         * Strip sizes are smaller. Values under "corpi" in the payload can override these defaults
         * through StileWidget.corpo.
         */
        float corpoTitolo() {
            return striscia() ? 13f : 15f;
        }
        float corpoBadge() {
            return striscia() ? 11f : 15f;
        }
    }

    private Misura misura(AppWidgetManager manager, int widgetId) {
        Bundle opzioni = manager.getAppWidgetOptions(widgetId);
        // Missing options fall back to 180×110 dp, which celle maps to 3 columns and 2 rows, the
        // full, non-narrow layout.
        int larghezzaDp = opzioni != null ? opzioni.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180) : 180;
        int altaDp = opzioni != null ? opzioni.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) : 110;
        return new Misura(celle(larghezzaDp, 3), celle(altaDp, 2));
    }

    /** Inverte la formula che calcola il dp dalle celle: (celle × 70) − 30. */
    private int celle(int dp, int predefinite) {
        if (dp <= 0) return predefinite;
        // Rounds down, so 180 dp gives 210/70 = 3.0 → 3 and 179 dp gives 2.99 → 2. The result is
        // never below 1, and zero or negative dp keeps the caller's default.
        return Math.max(1, (int) Math.floor((dp + 30) / 70.0));
    }

    /**
     * Una sola riga di celle: linea compatta. Solo l'altezza decide.
     */
    static boolean eStriscia(AppWidgetManager manager, int widgetId) {
        Bundle opzioni = manager.getAppWidgetOptions(widgetId);
        int altaDp = opzioni != null ? opzioni.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) : 110;
        // Same rule as Misura.striscia, in static form. A zero or negative height counts as not a
        // strip, and 110 dp gives 2 rows, so the answer is false.
        return altaDp > 0 && Math.floor((altaDp + 30) / 70.0) <= 1;
    }

    // -- Scarico e disegno --

    private void scarica(Context context, AppWidgetManager manager, int widgetId, BroadcastReceiver.PendingResult risultato,
            AtomicInteger restanti) {
        // Per-widget settings and the strip flag are read on the calling thread before the task is
        // queued; the strip flag is passed on to ApiWidget.dati.
        String modo = DepositoWidget.modo(context, widgetId);
        int tessera = DepositoWidget.tessera(context, widgetId);
        boolean striscia = eStriscia(manager, widgetId);
        ESECUTORE.execute(() -> {
            try {
                ApiWidget.Esito esito = ApiWidget.dati(context, modo, tessera, striscia);
                // On success the raw body is cached first, so later resizes and failed refreshes
                // redraw from this response.
                if (esito.riuscito()) {
                    DepositoWidget.salvaCache(context, widgetId, esito.corpo);
                    disegna(context, manager, widgetId, ApiWidget.leggi(esito.corpo), null);
                } else if (esito.codice == ApiWidget.NON_AUTENTICATO) {
                    // An unauthenticated reply replaces the content with a sign-in notice rather
                    // than showing stale data.
                    disegnaAvviso(context, manager, widgetId, "Apri Lumo e accedi");
                } else {
                    // Meglio l'ultimo dato buono che niente.
                    disegnaDallaCache(context, manager, widgetId, "Non aggiornato");
                }
            } finally {
                // Sitting in finally, the count-down still happens when the download or drawing
                // throws. Only the last task to finish ends the broadcast.
                if (restanti.decrementAndGet() == 0 && risultato != null) risultato.finish();
            }
        });
    }

    private void disegnaDallaCache(Context context, AppWidgetManager manager, int widgetId) {
        disegnaDallaCache(context, manager, widgetId, null);
    }

    private void disegnaDallaCache(Context context, AppWidgetManager manager, int widgetId, String piede) {
        // A missing body and unparsable JSON both lead to a notice. The footer text, when given,
        // becomes the notice message; otherwise a loading message shows.
        String corpo = DepositoWidget.cache(context, widgetId);
        JSONObject dati = corpo != null ? ApiWidget.leggi(corpo) : null;
        if (dati == null) {
            disegnaAvviso(context, manager, widgetId, piede != null ? piede : "Caricamento…");
        } else {
            disegna(context, manager, widgetId, dati, piede);
        }
    }

    private void disegna(Context context, AppWidgetManager manager, int widgetId, JSONObject dati, String piede) {
        // Guards callers such as scarica that pass ApiWidget.leggi's result straight through.
        if (dati == null) {
            disegnaAvviso(context, manager, widgetId, "Contenuto non disponibile");
            return;
        }
        Misura misura = misura(manager, widgetId);
        StileWidget stile = StileWidget.da(dati, misura.striscia());
        RemoteViews layout = new RemoteViews(context.getPackageName(), R.layout.widget_solrato);

        String titolo = dati.optString("titolo", null);
        // optString with a null default still returns the text "null" for a JSON null, so that
        // string also counts as absent. A hidden title keeps its size and colour unset.
        boolean mostraTitolo = titolo != null && !titolo.isEmpty() && !"null".equals(titolo);
        layout.setViewVisibility(R.id.titolo, mostraTitolo ? View.VISIBLE : View.GONE);
        if (mostraTitolo) {
            layout.setTextViewText(R.id.titolo, titolo);
            layout.setTextViewTextSize(R.id.titolo, TypedValue.COMPLEX_UNIT_SP,
                stile.corpo("titolo", misura.corpoTitolo()));
            layout.setTextColor(R.id.titolo, stile.colore(context, "accento", R.color.widget_accento));
        }

        String badge = dati.optString("badge", null);
        boolean mostraBadge = badge != null && !badge.isEmpty() && !"null".equals(badge);
        layout.setViewVisibility(R.id.badge, mostraBadge ? View.VISIBLE : View.GONE);
        if (mostraBadge) {
            layout.setTextViewText(R.id.badge, badge);
            layout.setTextViewTextSize(R.id.badge, TypedValue.COMPLEX_UNIT_SP,
                stile.corpo("badge", misura.corpoBadge()));
            layout.setTextColor(R.id.badge, stile.colore(context, "badge_testo", R.color.widget_badge_testo));
        }

        String vuoto = dati.optString("vuoto", null);
        // This text is what setEmptyView shows when the list has no rows. A missing value clears
        // it.
        layout.setTextViewText(R.id.vuoto, vuoto != null && !"null".equals(vuoto) ? vuoto : "");
        layout.setTextColor(R.id.vuoto, stile.colore(context, "testo_tenue", R.color.widget_testo_tenue));

        // Each full redraw builds a new RemoteViews, so the adapter and the empty view are set
        // again every time.
        collegaLista(context, layout, widgetId);

        // An explicit footer wins. Narrow or strip widgets show only the time the cache was saved,
        // e.g. "14:05". The others show "Aggiornato 14:05".
        String ora = ora(DepositoWidget.oraCache(context, widgetId));
        String pieTesto = piede != null ? piede
            : (misura.stretto() || misura.striscia()) ? ora : "Aggiornato " + ora;
        layout.setTextViewText(R.id.aggiornato, pieTesto);
        layout.setTextViewTextSize(R.id.aggiornato, TypedValue.COMPLEX_UNIT_SP, stile.corpo("piede", 11f));
        layout.setTextColor(R.id.aggiornato, stile.colore(context, "testo_tenue", R.color.widget_testo_tenue));

        layout.setImageViewResource(R.id.logo, misura.logo());
        // Puts the reload icon back in place of the spinner shown by segnalaCaricamento.
        mostraRicarica(layout, false);
        collegaTocchi(context, layout, widgetId, dati.optString("link", "https://app.example"));

        manager.updateAppWidget(widgetId, layout);
        // Tells the list service behind R.id.lista to refetch its rows for this widget.
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.lista);
    }

    private void disegnaAvviso(Context context, AppWidgetManager manager, int widgetId, String messaggio) {
        Misura misura = misura(manager, widgetId);
        RemoteViews layout = new RemoteViews(context.getPackageName(), R.layout.widget_solrato);
        // The notice layout has a fixed title and no badge. The message goes into the empty-view
        // text.
        layout.setTextViewText(R.id.titolo, "Lumo");
        layout.setViewVisibility(R.id.badge, View.GONE);
        layout.setTextViewText(R.id.vuoto, messaggio);
        collegaLista(context, layout, widgetId);
        // Narrow or strip widgets get the short label. collegaTocchi wires the footer to the
        // reload broadcast, so tapping it retries.
        layout.setTextViewText(R.id.aggiornato,
            (misura.stretto() || misura.striscia()) ? "Riprova" : "Tocca per riprovare");
        layout.setImageViewResource(R.id.logo, misura.logo());
        mostraRicarica(layout, false);
        collegaTocchi(context, layout, widgetId, "https://app.example/webapp");
        manager.updateAppWidget(widgetId, layout);
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.lista);
    }

    private void collegaLista(Context context, RemoteViews layout, int widgetId) {
        Intent servizio = new Intent(context, ServizioListaWidget.class);
        servizio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Lo stesso servizio per più widget chiede la sua lista: l'URI lo distingue.
        servizio.setData(Uri.parse(servizio.toUri(Intent.URI_INTENT_SCHEME)));
        layout.setRemoteAdapter(R.id.lista, servizio);
        layout.setEmptyView(R.id.lista, R.id.vuoto);
    }

    private void mostraRicarica(RemoteViews layout, boolean inCaricamento) {
        layout.setViewVisibility(R.id.ricarica, inCaricamento ? View.GONE : View.VISIBLE);
        layout.setViewVisibility(R.id.caricamento, inCaricamento ? View.VISIBLE : View.GONE);
    }

    private void segnalaCaricamento(Context context, AppWidgetManager manager, int widgetId) {
        // Solo le due icone: niente rilayout pesante mentre l'utente tocca.
        RemoteViews layout = new RemoteViews(context.getPackageName(), R.layout.widget_solrato);
        mostraRicarica(layout, true);
        // partiallyUpdateAppWidget merges only these two visibility changes into the current
        // views. The text, list and tap targets already set stay as they are.
        manager.partiallyUpdateAppWidget(widgetId, layout);
    }

    private void collegaTocchi(Context context, RemoteViews layout, int widgetId, String url) {
        // Apri la pagina del widget.
        Intent apri = new Intent(context, MainActivity.class);
        apri.setAction(Intent.ACTION_VIEW);
        apri.putExtra(EXTRA_URL, url);
        apri.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // L'URI è unico per widget: i PendingIntent (apertura e modello riga) non
        // si confondono tra widget diversi.
        apri.setData(Uri.parse(url + "#w" + widgetId));
        // The widget id as request code, plus the per-widget data URI, keeps each widget's
        // PendingIntents apart. FLAG_UPDATE_CURRENT replaces the URL extra with the latest one.
        layout.setOnClickPendingIntent(R.id.corpo, PendingIntent.getActivity(context, widgetId, apri,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // The list template is mutable so that each row's fill-in intent can be merged into it on
        // tap.
        layout.setPendingIntentTemplate(R.id.lista, PendingIntent.getActivity(context, widgetId, apri,
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // Ricarica: aggiorna e basta.
        Intent ricarica = new Intent(context, SolratoWidgetProvider.class);
        ricarica.setAction(AZIONE_RICARICA);
        ricarica.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Reusing the widget id as request code does not clash with the activity intents, because
        // broadcast and activity PendingIntents are matched separately. The icon and the footer
        // share this one.
        PendingIntent premiRicarica = PendingIntent.getBroadcast(context, widgetId, ricarica,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        layout.setOnClickPendingIntent(R.id.ricarica, premiRicarica);
        layout.setOnClickPendingIntent(R.id.aggiornato, premiRicarica);
    }

    private String ora(long millisecondi) {
        // Two-digit 24-hour time, for example 14:05.
        return new SimpleDateFormat("HH:mm", Locale.ITALY).format(new Date(millisecondi));
    }

    /** Grandezza del testo delle righe. */
    static float corpoRiga(boolean striscia, boolean grande) {
        // Row text size is 13 or 11 sp on a strip and 17 or 14 sp otherwise; the larger value
        // applies when grande is set.
        return striscia ? (grande ? 13f : 11f) : (grande ? 17f : 14f);
    }
}
