package com.solrato.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Scarica i file generati nel sito e li salva sul telefono.
 *
 * 1. Se il file è un "blob:", il DownloadListener riceve un indirizzo che
 *    esiste solo dentro la pagina: lo si legge con JavaScript e lo si
 *    rimanda qui come data: URL.
 * 2. Da Android 10 in su il file si scrive nei Download con MediaStore;
 *    nelle versioni precedenti si scrive nella cache e si passa con un
 *    FileProvider.
 */
public class GestoreDownloadWebView {

    /** Nome dell'interfaccia "SolratoDownload" che vede la pagina. */
    private static final String NOME_INTERFACCIA = "SolratoDownload";

    private final Activity activity;

    // Salva il nome del file da dare al blob, preso dall'attributo download del link cliccato.
    static final String SHIM_JS =
            "(function(){if(window.__solratoDlShim)return;window.__solratoDlShim=1;"
            + "document.addEventListener('click',function(e){"
            + "var a=e.target&&e.target.closest?e.target.closest('a[download]'):null;"
            + "if(a){window.__solratoDownloadName=a.getAttribute('download')||'';}"
            + "},true);})();";

    private GestoreDownloadWebView(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing without a WebView. The shim goes into the current page only, and its flag and
     * listener live in that page, so iniettaShim has to run again after each navigation.
     */
    static void configura(Activity activity, WebView webView) {
        if (webView == null) return;
        GestoreDownloadWebView gestore = new GestoreDownloadWebView(activity);
        webView.addJavascriptInterface(gestore.new PonteJs(), NOME_INTERFACCIA);
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (url == null) return;
            // A blob: URL exists only inside the page, so it has to be read there with JavaScript.
            if (url.startsWith("blob:")) {
                // Recupera il blob dentro la pagina (XMLHttpRequest) e lo rimanda indietro.
                webView.evaluateJavascript(jsLeggiBlob(url), null);
            } else if (url.startsWith("data:")) {
                // A data: URL carries no proposed name, so a generated name is used.
                gestore.salvaDataUrl(url, null);
            } else {
                // Link normale: lo si passa a un'app che sa aprirlo.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignorato) {
                    gestore.avvisa("Impossibile aprire il download.");
                }
            }
        });
        iniettaShim(webView);
    }

    /** Inietta il piccolo script che cattura il nome del file (una volta per pagina). */
    static void iniettaShim(WebView webView) {
        // The window.__solratoDlShim flag makes repeated injection add only one listener per page.
        // The listener uses the capture phase, so the download attribute is recorded before page
        // handlers run. The name stays on window until the next click on such a link.
        if (webView != null) {
            webView.evaluateJavascript(SHIM_JS, null);
        }
    }

    /** Codice JS che legge il blob e lo rimanda al telefono (metodo salva). */
    private static String jsLeggiBlob(String blobUrl) {
        // Runs asynchronously in the page. The result comes back later through PonteJs.salva or
        // PonteJs.errore.
        return "(function(){try{var x=new XMLHttpRequest();x.open('GET','" + blobUrl + "',true);"
                + "x.responseType='blob';x.onload=function(){var r=new FileReader();"
                + "r.onloadend=function(){SolratoDownload.salva(r.result, window.__solratoDownloadName||'');};"
                + "r.onerror=function(){SolratoDownload.errore();};"
                + "r.readAsDataURL(x.response);};x.onerror=function(){SolratoDownload.errore();};"
                + "x.send();}catch(e){SolratoDownload.errore();}})();";
    }

    /** Il "ponte" che la pagina chiama per consegnare il file. */
    private class PonteJs {
        /**
         * JavaScript interface methods run on a WebView thread, not the UI thread; this is why
         * avvisa posts to the UI thread.
         */
        @JavascriptInterface
        public void salva(String dataUrl, String nomeProposto) {
            salvaDataUrl(dataUrl, nomeProposto);
        }

        @JavascriptInterface
        public void errore() {
            avvisa("Download non riuscito.");
        }
    }

    /** Decodifica il data: URL e lo salva nei Download (10+) oppure nella cache (fino a 9). */
    private void salvaDataUrl(String dataUrl, String nomeProposto) {
        try {
            // The first comma separates the header from the data; commas after it belong to the
            // data.
            int virgola = dataUrl.indexOf(',');
            if (!dataUrl.startsWith("data:") || virgola < 0) {
                avvisa("Formato del file non riconosciuto.");
                return;
            }
            // dataUrl = "data:<mime>[;base64],<dati>"
            String intestazione = dataUrl.substring("data:".length(), virgola);
            // Example: "data:text/csv;base64,..." gives the header "text/csv;base64" and the mime
            // "text/csv".
            String mime = intestazione.split(";")[0];
            if (mime.isEmpty()) mime = "application/octet-stream";
            // With ";base64" the data is read as Base64, otherwise as percent-encoded text. Invalid
            // Base64 throws and ends in the generic failure notice.
            byte[] dati = intestazione.endsWith(";base64")
                    ? Base64.decode(dataUrl.substring(virgola + 1), Base64.DEFAULT)
                    : Uri.decode(dataUrl.substring(virgola + 1)).getBytes(StandardCharsets.UTF_8);

            String nomeFile = nomeFileValido(nomeProposto, mime);
            // SDK 29 is Android 10.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                salvaInDownloadMediaStore(nomeFile, mime, dati);
            } else {
                salvaInCacheEApri(nomeFile, mime, dati);
            }
        } catch (Exception e) {
            avvisa("Download non riuscito.");
        }
    }

    /** Android 10+: scrive nei Download tramite MediaStore (niente permessi). */
    private void salvaInDownloadMediaStore(String nomeFile, String mime, byte[] dati) throws Exception {
        ContentValues valori = new ContentValues();
        valori.put(MediaStore.Downloads.DISPLAY_NAME, nomeFile);
        valori.put(MediaStore.Downloads.MIME_TYPE, mime);
        // Keeps the entry hidden from other apps while the bytes are written; it is cleared once
        // the write completes.
        valori.put(MediaStore.Downloads.IS_PENDING, 1);

        Uri tabella = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Uri uri = activity.getContentResolver().insert(tabella, valori);
        if (uri == null) {
            avvisa("Impossibile salvare il file.");
            return;
        }
        try (OutputStream uscita = activity.getContentResolver().openOutputStream(uri)) {
            uscita.write(dati);
        }
        valori.clear();
        valori.put(MediaStore.Downloads.IS_PENDING, 0);
        activity.getContentResolver().update(uri, valori, null, null);
        avvisa("Salvato in Download: " + nomeFile);
        proponiApertura(uri, mime);
    }

    /**
     * Fino ad Android 9: scrive il file nella cache dell'app e propone di
     * aprirlo con un'app adatta.
     */
    private void salvaInCacheEApri(String nomeFile, String mime, byte[] dati) throws Exception {
        File cartella = new File(activity.getCacheDir(), "download");
        if (!cartella.exists()) cartella.mkdirs();
        // A file with the same name in the cache folder is overwritten.
        File file = new File(cartella, nomeFile);
        try (FileOutputStream uscita = new FileOutputStream(file)) {
            uscita.write(dati);
        }

        // The authority must match the provider declared for this package, packageName +
        // ".fileprovider".
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        avvisa("File pronto: " + nomeFile);
        proponiApertura(uri, mime);
    }

    /** Chiede al telefono con quale app aprire il file scaricato. */
    private void proponiApertura(Uri uri, String mime) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime);
            // The read grant lets the chosen app open the content URI. NEW_TASK is set on both the
            // inner intent and the chooser.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(intent, "Apri").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignorato) {
            // Nessuna app in grado di aprirlo: il file resta dov'è stato salvato.
        }
    }

    /** Ripulisce il nome proposto; se manca ne inventa uno con l'estensione del tipo. */
    private String nomeFileValido(String proposto, String mime) {
        if (proposto != null) {
            // Replaces \ / : * ? " < > | with "_", e.g. "report 1/2.pdf" becomes "report 1_2.pdf".
            // A name that is blank after trimming falls through to a generated one.
            String pulito = proposto.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
            if (!pulito.isEmpty()) return pulito;
        }
        String estensione = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        String suffisso = (estensione != null && !estensione.isEmpty()) ? "." + estensione : "";
        // Example: "application/pdf" gives "solrato_<millis>.pdf"; a type MimeTypeMap does not know
        // gets no extension.
        return "solrato_" + System.currentTimeMillis() + suffisso;
    }

    /** Mostra un avviso; funziona anche se arriva da un thread diverso. */
    private void avvisa(String messaggio) {
        // Toasts must be shown on the UI thread, while bridge callbacks arrive on another thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, messaggio, Toast.LENGTH_LONG).show());
    }
}
