/*
 * Builds the rows of a widget's list from the JSON that DepositoWidget cached for that widget id,
 * so it never touches the network. onCreate and onDataSetChanged both go through rileggi, which
 * reparses the cache and recomputes the strip flag and the style. getCount and getViewAt only read
 * the fields rileggi set. Each row shows "principale" and, when present, "secondaria".
 */
package com.solrato.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Le righe dell'elenco del widget.
 *
 * Legge l'ultima risposta salvata nella cache, quindi non fa nessun giro di rete.
 */
class FabbricaRigheWidget implements RemoteViewsService.RemoteViewsFactory {

    private final Context contesto;
    private final int idWidget;

    private JSONArray righe = new JSONArray();
    private boolean striscia = false;
    private StileWidget stile = StileWidget.da(null, false);

    FabbricaRigheWidget(Context contesto, Intent intent) {
        this.contesto = contesto;
        // Without the extra the id is 0, so the cache is looked up under that id.
        idWidget = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    @Override
    public void onCreate() {
        rileggi();
    }

    @Override
    public void onDataSetChanged() {
        rileggi();
    }

    private void rileggi() {
        String cache = DepositoWidget.cache(contesto, idWidget);
        JSONObject dati = cache != null ? ApiWidget.leggi(cache) : null;
        // A missing cache, JSON that does not parse, or a reply with no "righe" array all end up
        // as an empty list.
        JSONArray righePulite = dati != null ? dati.optJSONArray("righe") : null;
        // Mai lasciarlo nullo: getCount() lo legge.
        righe = righePulite != null ? righePulite : new JSONArray();

        AppWidgetManager manager = AppWidgetManager.getInstance(contesto);
        striscia = SolratoWidgetProvider.eStriscia(manager, idWidget);

        // The style depends on the strip flag, so the flag has to be computed just before it.
        stile = StileWidget.da(dati, striscia);
    }

    @Override
    public RemoteViews getViewAt(int posizione) {
        RemoteViews riga = new RemoteViews(contesto.getPackageName(), R.layout.widget_riga);
        // optJSONObject gives null for a position out of range or for an entry that is not an
        // object, and that case returns a blank row.
        JSONObject lezione = righe.optJSONObject(posizione);
        if (lezione == null) {
            return riga;
        }
        boolean evidenza = lezione.optBoolean("evidenza", false);
        riga.setTextViewText(R.id.riga_principale, lezione.optString("principale", ""));
        // Dimensioni in SP.
        String ruolo = !evidenza ? "normale" : "evidenza";
        // The provider's default size for this strip and highlight case is passed to the style
        // together with the role name.
        float corpo = SolratoWidgetProvider.corpoRiga(striscia, evidenza);
        riga.setTextViewTextSize(R.id.riga_principale, TypedValue.COMPLEX_UNIT_SP, stile.corpo(ruolo, corpo));
        riga.setTextColor(R.id.riga_principale, stile.colore(contesto, "testo", R.color.widget_testo));

        String secondaria = lezione.optString("secondaria", null);
        // optString turns a JSON null into the text "null", so that is handled like an empty value
        // and the second line is hidden.
        boolean conSecondaria = secondaria != null && !secondaria.isEmpty() && !"null".equals(secondaria);
        riga.setViewVisibility(R.id.riga_secondaria, conSecondaria ? View.VISIBLE : View.GONE);
        if (conSecondaria) {
            riga.setTextViewText(R.id.riga_secondaria, secondaria);
            riga.setTextViewTextSize(R.id.riga_secondaria, TypedValue.COMPLEX_UNIT_SP, stile.corpo("normale", SolratoWidgetProvider.corpoRiga(striscia, false)));
            riga.setTextColor(R.id.riga_secondaria, stile.colore(contesto, "testo_tenue", R.color.widget_testo_tenue));
        }

        // Il tocco sulla riga usa il template impostato dal widget.
        riga.setOnClickFillInIntent(R.id.riga, new Intent());
        return riga;
    }

    @Override
    public int getCount() {
        return righe.length();
    }

    @Override
    public void onDestroy() {
        // An empty list makes getCount return 0 after teardown.
        righe = new JSONArray();
    }

    @Override
    public long getItemId(int posizione) {
        // Ids are just positions, which is why hasStableIds reports false.
        return posizione;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the system use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single widget_riga layout.
        return 1;
    }
}
