/*
 * Exercises the WebView download handling: data URLs are decoded and saved to Downloads through
 * MediaStore, blob URLs are read inside the page by injected JavaScript and handed back through
 * the SolratoDownload JavaScript interface, and other URLs are passed to an app that opens them.
 * Robolectric's content resolver records each insert and update, so the tests read the saved
 * file's name from the inserts and its content from the URI of the first update. Toasts and
 * started intents show what the user is told and offered.
 */
package com.solrato.app;

import static com.solrato.app.Ospite.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.DownloadListener;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GestoreDownloadWebViewTest {

    /**
     * The file content the tests expect once this base64 data URL is decoded is the one asserted
     * by salvato().
     */
    private static final String CSV = "data:text/csv;base64,YSxiCjEsMgo=";

    private MainActivity attivita;
    private DownloadListener scarica;
    private ShadowContentResolver archivio;

    @Before
    public void prepara() {
        attivita = avvia();
        scarica = web(attivita).getDownloadListener();
        archivio = shadowOf(attivita.getContentResolver());
    }

    /** Il ponte SolratoDownload come lo chiama la pagina. */
    private void ponte(String metodo, Object... argomenti) throws Exception {
        // The interface object is the one the activity registered on the WebView under the name
        // the page uses.
        Object ponte = web(attivita).getJavascriptInterface("SolratoDownload");
        // Each public method with the given name is invoked with the same arguments, as the page
        // would call it by name.
        for (Method m : ponte.getClass().getMethods()) {
            if (m.getName().equals(metodo)) {
                m.setAccessible(true);
                m.invoke(ponte, argomenti);
            }
        }
    }

    /** Il contenuto del file scritto nei Download, letto da MediaStore. */
    private String salvato() throws Exception {
        // The file is located through the URI of the first recorded update, that is, the first
        // file whose pending flag was cleared.
        try (InputStream file = attivita.getContentResolver().openInputStream(archivio.getUpdateStatements().get(0).getUri())) {
            return new String(file.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String nomeSalvato(int file) {
        // Inserts are counted from zero in the order the files were created, so 1 is the second
        // file saved in the test.
        return archivio.getInsertStatements().get(file).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME);
    }

    @Test
    public void dataUrlSalvatoNeiDownloadEProposto() throws Exception {
        scarica.onDownloadStart(CSV, "", "", "text/csv", 8);
        assertEquals("a,b\n1,2\n", salvato());
        String nome = nomeSalvato(0);
        // Without a name from the page, the file is named solrato_ plus digits, with the extension
        // taken from the MIME type.
        assertTrue(nome, nome.matches("solrato_\\d+\\.csv"));
        assertEquals("Salvato in Download: " + nome, ShadowToast.getTextOfLatestToast());
        // The pending flag is cleared to 0 once writing is done, so the file becomes visible in
        // Downloads.
        assertEquals(0, (int) archivio.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
        Intent proposta = avviata();
        Intent apri = proposta.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The saved file is offered through a chooser whose wrapped intent carries the CSV type.
        assertEquals(Intent.ACTION_CHOOSER, proposta.getAction());
        assertEquals("text/csv", apri.getType());
    }

    @Test
    public void blobLettoNellaPaginaEConsegnatoColNomeDelLink() throws Exception {
        // A blob URL cannot be read from the native side, so the listener evaluates JavaScript in
        // the page instead.
        scarica.onDownloadStart("blob:https://sito.example/1", "", "", "text/csv", 8);
        String lettore = web(attivita).getLastEvaluatedJavascript();
        // The window variable into which SHIM_JS copies the clicked link's download attribute is
        // found by pattern, so the test does not hard-code its name.
        Matcher nome = Pattern.compile("window\\.(\\w+)=a\\.getAttribute\\('download'\\)").matcher(GestoreDownloadWebView.SHIM_JS);
        assertTrue(nome.find());
        assertTrue(lettore.contains("SolratoDownload.salva(r.result, window." + nome.group(1) + "||'')"));
        // Once every SolratoDownload. call is removed, no other reference to a Download. object
        // may remain.
        assertFalse(lettore.replace("SolratoDownload.", "").contains("Download."));

        ponte("salva", CSV, " report 1/2:3.csv ");
        // The name from the page is trimmed and its slash and colon characters become underscores.
        assertEquals("report 1_2_3.csv", nomeSalvato(0));
        assertEquals("a,b\n1,2\n", salvato());
        ponte("salva", CSV, "  ");
        // A name made only of spaces falls back to the generated one.
        assertTrue(nomeSalvato(1).matches("solrato_\\d+\\.csv"));
    }

    @Test
    public void altriIndirizziAdUnAppCheLiApre() {
        scarica.onDownloadStart("https://sito.example/ricevuta.pdf", "", "", "application/pdf", 8);
        Intent apri = avviata();
        assertEquals(Intent.ACTION_VIEW, apri.getAction());
        assertEquals(Uri.parse("https://sito.example/ricevuta.pdf"), apri.getData());
    }

    @Test
    public void formatoGuastoEErroreDellaPagina() throws Exception {
        // A data URL without a comma-separated payload cannot be parsed, so only a toast is shown.
        scarica.onDownloadStart("data:text/csv;base64", "", "", "text/csv", 8);
        assertEquals("Formato del file non riconosciuto.", ShadowToast.getTextOfLatestToast());
        ponte("errore");
        assertEquals("Download non riuscito.", ShadowToast.getTextOfLatestToast());
    }
}
